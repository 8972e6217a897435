package beldetia.jchem.ws2base.configstore;

import beldetia.jchem.ws2common.configstore.ConfigStore;

import com.google.common.base.Supplier;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Answers reads from what it already read from the wrapped store; every write goes to the wrapped
 * store and drops all that was kept, so a read after a write through this instance sees it. Writes
 * made elsewhere are seen after the next write through this instance.
 */
public class CachingConfigStore extends AbstractMap<String, String> implements ConfigStore {

    /**
     * This is the wrapped store, which takes every write and every read that is not yet cached.
     */
    private final ConfigStore store;
    /**
     * Results keyed by the read and its arguments, sets copied so that a caller changing its set
     * later does not change the key; null results are kept too.
     */
    private final Map<Object, Object> cache = new HashMap<>();

    public CachingConfigStore(ConfigStore store) {
        this.store = store;
    }

    @SuppressWarnings("unchecked")
    private synchronized <T> T cached(Supplier<T> loader, Object... read) {
        Object key = Arrays.asList(read);
        // containsKey rather than a null check, so a cached null answer is not loaded again.
        if (!cache.containsKey(key)) {
            cache.put(key, loader.get());
        }
        // The cast holds because each read name is loaded by one method with one result type.
        return (T) cache.get(key);
    }

    private synchronized void invalidate() {
        cache.clear();
    }

    @Override
    public Set<Map.Entry<String, String>> entrySet() {
        // This copies into a fixed, unmodifiable snapshot, so callers cannot write through the
        // cached entry set.
        return cached(() -> Collections.unmodifiableMap(new LinkedHashMap<>(store)).entrySet(), "entrySet");
    }

    @Override
    public String get(Object key) {
        return cached(() -> store.get(key), "get", key);
    }

    @Override
    public Map<String, String> getAll(Set<String> keys) {
        return cached(() -> store.getAll(keys), "getAll", new HashSet<>(keys));
    }

    @Override
    public Map<String, String> getAllForPrefix(String keyPrefix, boolean cut) {
        return cached(() -> store.getAllForPrefix(keyPrefix, cut), "getAllForPrefix", keyPrefix, cut);
    }

    @Override
    public Map<String, String> getAllForPrefixes(Set<String> keyPrefixes) {
        return cached(() -> store.getAllForPrefixes(keyPrefixes), "getAllForPrefixes", new HashSet<>(keyPrefixes));
    }

    @Override
    public String put(String key, String value) {
        // Every write drops all cached reads, not just the written key, because prefix and bulk
        // reads may cover it.
        invalidate();
        return store.put(key, value);
    }

    @Override
    public String remove(Object key) {
        invalidate();
        return store.remove(key);
    }

    @Override
    public void clear() {
        invalidate();
        store.clear();
    }

    @Override
    public String update(String key, PeekingUpdater<String> updater) {
        invalidate();
        return store.update(key, updater);
    }

    @Override
    public void updateAllForPrefix(String keyPrefix, PeekingBatchUpdater<String> updater) {
        invalidate();
        store.updateAllForPrefix(keyPrefix, updater);
    }

    @Override
    public void updateAll(Set<String> keys, PeekingBatchUpdater<String> updater) {
        invalidate();
        store.updateAll(keys, updater);
    }

    @Override
    public int removeAll(Set<String> keys) {
        invalidate();
        return store.removeAll(keys);
    }

    @Override
    public int retainAllForPrefixes(Set<String> keyPrefixes) {
        invalidate();
        return store.retainAllForPrefixes(keyPrefixes);
    }

    @Override
    public int retainAll(Set<String> keys) {
        invalidate();
        return store.retainAll(keys);
    }

    @Override
    public void touch() {
        invalidate();
        store.touch();
    }

    @Override
    public Date lastModified() {
        // This is not cached, so it always reflects the wrapped store.
        return store.lastModified();
    }
}
