package beldetia.jchem.ws2base.util;

public final class StackTraces {

    private StackTraces() {}

    /**
     * Whether a frame of the current thread's stack belongs to a class in the package or below it.
     */
    public static boolean containsPackage(String packageName) {
        // The trailing dot keeps "a.b" from matching a sibling package such as "a.bc".
        String prefix = packageName + ".";
        // This method's own frame is on the stack, so its own package and every package above it
        // always match.
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            if (element.getClassName().startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
