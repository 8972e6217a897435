package beldetia.jchem.ws2common.util;

import com.google.common.base.Function;
import com.google.common.collect.Maps;

import java.util.Map;

public final class ConversionUtils {

    private ConversionUtils() {}

    /**
     * Returns a new map, in the source's order, with each key converted; when two keys convert to
     * the same one, the later entry wins.
     */
    public static <K, L, V> Map<L, V> convertKeys(Map<K, V> map, Function<? super K, L> keyConverter) {
        // In a LinkedHashMap, a key converted onto an earlier one keeps the earlier position but
        // takes the later value.
        Map<L, V> result = Maps.newLinkedHashMap();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            result.put(keyConverter.apply(entry.getKey()), entry.getValue());
        }
        return result;
    }
}
