package beldetia.jchem.ws2common.configstore;

import java.util.Map;
import java.util.Set;

/**
 * A map of string keys with read-modify-write updates and bulk access by key set or key prefix.
 */
public interface KeyValueStore<V> extends Map<String, V> {

    /**
     * Computes the new value of one key from its current value.
     */
    interface PeekingUpdater<V> {
        /**
         * oldValue is null when the key is absent.
         */
        V update(V oldValue);
    }

    /**
     * Computes new values for several keys from their current values; keys left out of the result
     * are not written.
     */
    interface PeekingBatchUpdater<V> {
        /**
         * In the SQL store, result keys outside the requested set are written as well.
         */
        Map<String, ? extends V> update(Map<String, V> oldValues);
    }

    /**
     * Returns the value the key had before the update.
     */
    V update(String key, PeekingUpdater<V> updater);

    /**
     * oldValues holds the entries whose keys start with the prefix.
     */
    void updateAllForPrefix(String keyPrefix, PeekingBatchUpdater<V> updater);

    void updateAll(Set<String> keys, PeekingBatchUpdater<V> updater);

    /**
     * Keys that are absent are left out of the result rather than mapped to null.
     */
    Map<String, V> getAll(Set<String> keys);

    /**
     * Returns the number of removed entries.
     */
    int removeAll(Set<String> keys);

    /**
     * With cut set, the prefix is stripped from the returned keys.
     */
    Map<String, V> getAllForPrefix(String keyPrefix, boolean cut);

    /**
     * The result is the entries matching any of the prefixes.
     */
    Map<String, V> getAllForPrefixes(Set<String> keyPrefixes);

    /**
     * Removes every entry whose key starts with none of the prefixes; returns the number removed.
     */
    int retainAllForPrefixes(Set<String> keyPrefixes);

    /**
     * Removes every entry whose key is not in the set; returns the number removed.
     */
    int retainAll(Set<String> keys);
}
