/*
 * Tests the ConfigStore that SQLConfigStoreFactory builds over a table in the default schema. The
 * first test seeds properties, reads them back through prefix helpers, then rewrites and prunes
 * them. The second test shows the update rules. An updater returning the same value writes
 * nothing, and one returning null deletes the key. update returns the previous value, and
 * lastModified becomes null once the store is empty.
 */
package beldetia.jchem.webservice2.configstore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.TestDatabases;
import beldetia.jchem.ws2common.configstore.ConfigStore;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

class SQLConfigStoreFactoryTest {

    private static final DataSource DS = TestDatabases.dataSource("legacyconfigstore");

    @Test
    void legacyStoreInDefaultSchema() throws Exception {
        Properties seed = new Properties();
        seed.setProperty("scope", "web");
        seed.setProperty("db.url", "u");
        seed.setProperty("title", "T");
        // The "scope" property is not stored as an entry: the store for "web" holds only the other
        // two keys, and the store for "other" is empty.
        SQLConfigStoreFactory factory = new SQLConfigStoreFactory(DS, "LEGACY_CFG", seed);
        ConfigStore store = factory.getConfigStore("web");

        assertEquals(ImmutableMap.of("db.url", "u", "title", "T"), new HashMap<>(store));
        assertEquals(2, store.size());
        // With true the prefix is stripped from the returned keys, so "db.url" becomes "url".
        assertEquals(ImmutableMap.of("url", "u"), store.getAllForPrefix("db.", true));
        assertTrue(factory.getConfigStore("other").isEmpty());

        // The updater receives the current "db." entries and returns the full new set for that
        // prefix, here changing one value and adding "db.user".
        store.updateAllForPrefix("db.", old -> ImmutableMap.of("db.url", old.get("db.url") + "2", "db.user", "a"));
        assertEquals(ImmutableMap.of("db.url", "u2", "db.user", "a"), store.getAll(ImmutableSet.of("db.url", "db.user")));
        // The store now holds db.url, db.user and title. Keeping only the "db." prefix removes
        // title, so the returned count is 1.
        assertEquals(1, store.retainAllForPrefixes(ImmutableSet.of("db.")));
        // Keeping only db.url then removes db.user, again a count of 1.
        assertEquals(1, store.retainAll(ImmutableSet.of("db.url")));
        assertEquals(ImmutableMap.of("db.url", "u2"), new HashMap<>(store));
    }

    @Test
    void nullDeletesAndUnchangedWritesNothing() throws Exception {
        ConfigStore store = new SQLConfigStoreFactory(DS, "LEGACY_RULES").getConfigStore(null);
        store.put("k", "v");
        store.put("gone", "x");
        Date modified = store.lastModified();
        // The pause makes any write show up as a changed lastModified.
        Thread.sleep(10);

        // Returning the old value unchanged writes nothing, so lastModified stays equal.
        assertEquals("v", store.update("k", old -> old));
        assertEquals(modified, store.lastModified());
        // update returns the previous value "x", and the null from the updater deletes the key.
        assertEquals("x", store.update("gone", old -> null));
        // Mapping "k" to null deletes it, which leaves the store empty.
        store.updateAll(ImmutableSet.of("k"), old -> Collections.singletonMap("k", null));
        assertTrue(store.isEmpty());
        assertFalse(store.containsKey("gone"));
        assertNull(store.lastModified());

        // an absent key reaches the updater as null
        assertNull(store.update("count", old -> old == null ? "1" : old + "1"));
        assertEquals("1", store.get("count"));
    }
}
