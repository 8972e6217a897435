package beldetia.jchem.ws2base.configstore;

import beldetia.jchem.ws2common.configstore.ConfigStore;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

/**
 * Base of the scoped stores: the Map view is built on the subclass's entry set and its
 * read-modify-write update, so a subclass implements only the store operations.
 */
public abstract class AbstractConfigStore extends AbstractMap<String, String> implements ConfigStore {

    private final String scope;

    protected AbstractConfigStore(String scope) {
        this.scope = scope;
    }

    public String getCurrentScope() {
        return scope;
    }

    /**
     * A snapshot of the scope's entries; the Map view cannot write through it.
     */
    protected abstract Set<Map.Entry<String, String>> immutableEntrySet();

    @Override
    public Set<Map.Entry<String, String>> entrySet() {
        // AbstractMap builds get, size and containsKey on this, so each of them reads the whole
        // scope unless a subclass overrides it.
        return immutableEntrySet();
    }

    /**
     * Goes through update so that putAll, which the factories use to seed a scope, writes too.
     */
    @Override
    public String put(String key, String value) {
        // This returns the previous value, as Map.put must, because update returns the value
        // before the change.
        return update(key, oldValue -> value);
    }

    /**
     * Removes the keys of the scope that are not in the given set.
     */
    @Override
    public int retainAll(Set<String> keys) {
        // Sets.difference is a lazy view over keySet, which re-reads the scope. Copying fixes the
        // set once before removeAll runs.
        Set<String> removed = ImmutableSet.copyOf(Sets.difference(keySet(), keys));
        return removed.isEmpty() ? 0 : removeAll(removed);
    }

    /**
     * Strips the first prefixLength characters of every key, keeping the order of the entries.
     */
    protected static Map<String, String> cutKeyPrefix(Map<String, String> map, int prefixLength) {
        Map<String, String> result = Maps.newLinkedHashMap();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Every key must be at least prefixLength long. With prefixLength 3, "db.url" becomes
            // "url", and equal cut keys keep the later value.
            result.put(entry.getKey().substring(prefixLength), entry.getValue());
        }
        return result;
    }
}
