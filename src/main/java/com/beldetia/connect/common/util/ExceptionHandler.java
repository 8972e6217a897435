package com.beldetia.connect.common.util;

/**
 * Turns checked failures into the unchecked exception that callers rethrow.
 */
public final class ExceptionHandler {

    private ExceptionHandler() {}

    /**
     * An IllegalStateException comes back as it is, so a rethrow does not wrap it twice; any other
     * exception becomes the cause of a new one.
     */
    public static IllegalStateException asIllegalState(Exception e) {
        // Subclasses of IllegalStateException also come back unwrapped.
        if (e instanceof IllegalStateException) {
            return (IllegalStateException) e;
        }
        // The new exception takes its message from the cause's toString.
        return new IllegalStateException(e);
    }
}
