package beldetia.jchem.ws2common.configstore;

import java.util.Date;

/**
 * A string key/value store of one scope that records when it was last changed.
 */
public interface ConfigStore extends KeyValueStore<String> {

    /**
     * Marks the store as modified now, even if no value changed.
     */
    void touch();

    /**
     * The latest modification time, or null for an empty store.
     */
    Date lastModified();
}
