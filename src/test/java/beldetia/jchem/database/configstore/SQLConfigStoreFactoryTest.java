/*
 * Tests the SQL-backed config store against one in-memory Derby database shared by all tests, each
 * using its own table name so they cannot see each other's rows. The tests cover reads, writes and
 * counts within one scope and isolation between scopes. They also cover rebuilding a table whose
 * columns or index do not fit, a schema given in the table name, prefix and batch edge cases, and
 * the caching store's view of writes.
 */
package beldetia.jchem.database.configstore;

import static beldetia.jchem.TestDatabases.execute;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.TestDatabases;
import beldetia.jchem.database.util.DbMetaDataHelper;
import beldetia.jchem.ws2common.configstore.ConfigStore;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

class SQLConfigStoreFactoryTest {

    private static final DataSource DS = TestDatabases.dataSource("configstore");

    /**
     * Takes key and value pairs in turn; an odd count runs past the end of the array.
     */
    private static Properties props(String... keyValues) {
        Properties props = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            props.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return props;
    }

    @Test
    void scopedStoreReadsAndWritesItsRows() throws Exception {
        SQLConfigStoreFactory factory = new SQLConfigStoreFactory(DS, "APP", "CFG_JOB",
                props("scope", "web", "db.url", "jdbc:x", "db.user", "app", "title", "T"));
        ConfigStore store = factory.getConfigStore("web");

        assertEquals("jdbc:x", store.get("db.url"));
        assertEquals(ImmutableMap.of("db.url", "jdbc:x", "db.user", "app"), store.getAllForPrefix("db.", false));
        assertEquals(ImmutableMap.of("title", "T"), store.getAll(ImmutableSet.of("title", "absent")));
        // Three, not four: the "scope" entry picks the scope and is not stored as a key.
        assertEquals(3, store.size());
        assertTrue(store.containsKey("title"));

        store.putAll(ImmutableMap.of("mail.host", "h", "mail.port", "25"));
        assertEquals("T", store.update("title", old -> old + "2"));
        store.updateAll(ImmutableSet.of("db.user"), old -> ImmutableMap.of("db.user", old.get("db.user") + "!"));
        // The result names only mail.port, so mail.host keeps its value.
        store.updateAllForPrefix("mail.", old -> ImmutableMap.of("mail.port", "587"));
        assertEquals(ImmutableMap.of("db.url", "jdbc:x", "db.user", "app!", "mail.host", "h", "mail.port", "587", "title", "T2"),
                new HashMap<>(store));
        // Four keys match: db.url, db.user, mail.host and mail.port. Title matches neither prefix.
        assertEquals(4, store.getAllForPrefixes(ImmutableSet.of("db.", "mail.")).size());

        assertEquals("T2", store.remove("title"));
        assertEquals(1, store.removeAll(ImmutableSet.of("db.url")));
        // Left are db.user, mail.host and mail.port, so only db.user is outside mail. and is
        // removed; then retainAll drops mail.port.
        assertEquals(1, store.retainAllForPrefixes(ImmutableSet.of("mail.")));
        assertEquals(1, store.retainAll(ImmutableSet.of("mail.host")));
        assertEquals(ImmutableMap.of("mail.host", "h"), new HashMap<>(store));

        Date modified = store.lastModified();
        assertNotNull(modified);
        // The pause makes the touch time measurably later than the one just read, so after() can
        // hold.
        Thread.sleep(10);
        store.touch();
        assertTrue(store.lastModified().after(modified));
        store.clear();
        assertTrue(store.isEmpty());
        assertNull(store.lastModified());
    }

    @Test
    void scopesAreIsolatedAndSeedScopeIsNoKey() throws Exception {
        Properties seedA = props("scope", "a", "k", "in a");
        // A null schema, plus a seed with no "scope" entry, which fills the null scope read below.
        SQLConfigStoreFactory factory = new SQLConfigStoreFactory(DS, null, "CFG_SCOPES",
                seedA, props("scope", "b", "k", "in b"), props("k", "in null"));
        // The factory is expected to take the "scope" entry out of the caller's Properties.
        assertFalse(seedA.containsKey("scope"));
        ConfigStore a = factory.getConfigStore("a");
        ConfigStore none = factory.getConfigStore(null);
        assertEquals(ImmutableMap.of("k", "in a"), new HashMap<>(a));
        assertEquals(ImmutableMap.of("k", "in null"), new HashMap<>(none));

        none.clear();
        a.put("only.a", "1");
        // Clearing the null scope and writing to "a" must leave scope "b" as seeded.
        assertEquals("in b", factory.getConfigStore("b").get("k"));
        assertNull(factory.getConfigStore("b").get("only.a"));
        assertTrue(none.isEmpty());
    }

    @Test
    void tableMissingColumnIsMadeAgain() throws Exception {
        // A table with only the key and value columns and one row. The factory is expected to make
        // it again, so the old row is gone.
        execute(DS, "CREATE TABLE CFG_BROKEN (ENTRY_KEY VARCHAR(200), ENTRY_VALUE CLOB)",
                "INSERT INTO CFG_BROKEN (ENTRY_KEY) VALUES ('old')");
        ConfigStore store = new SQLConfigStoreFactory(DS, null, "CFG_BROKEN").getConfigStore(null);
        assertTrue(store.isEmpty());
        store.put("k", "v");
        assertEquals("v", store.get("k"));
    }

    @Test
    void indexWithoutScopeIsReplaced() throws Exception {
        // A unique index on ENTRY_KEY alone would forbid the same key in two scopes, which the two
        // puts below write.
        execute(DS, "CREATE TABLE CFG_IDXD (ENTRY_KEY VARCHAR(200), ENTRY_VALUE CLOB, ENTRY_SCOPE VARCHAR(200), "
                + "ENTRY_MODIFIED TIMESTAMP)", "CREATE UNIQUE INDEX CFG_IDXD_IDX ON CFG_IDXD (ENTRY_KEY)");
        SQLConfigStoreFactory factory = new SQLConfigStoreFactory(DS, null, "CFG_IDXD");
        factory.getConfigStore("a").put("k", "1");
        factory.getConfigStore("b").put("k", "2");
        assertEquals("1", factory.getConfigStore("a").get("k"));
        // the replacement still keeps (key, scope) unique
        execute(DS, "INSERT INTO CFG_IDXD (ENTRY_KEY, ENTRY_SCOPE) VALUES ('x', 'a')");
        assertThrows(Exception.class, () -> execute(DS, "INSERT INTO CFG_IDXD (ENTRY_KEY, ENTRY_SCOPE) VALUES ('x', 'a')"));
    }

    @Test
    void qualifiedTableNameKeepsItsSchema() throws Exception {
        execute(DS, "CREATE SCHEMA OWN");
        // The schema in "OWN.CFG_OWN" wins over the default "APP".
        new SQLConfigStoreFactory(DS, "APP", "OWN.CFG_OWN", props("scope", "s", "k", "v"));
        try (Connection conn = DS.getConnection()) {
            assertTrue(DbMetaDataHelper.listTables(conn, "OWN").contains("CFG_OWN"));
            assertFalse(DbMetaDataHelper.listTables(conn, "APP").contains("CFG_OWN"));
        }
    }

    @Test
    void batchAndPrefixRules() throws Exception {
        ConfigStore store = new SQLConfigStoreFactory(DS, null, "CFG_RULES",
                props("scope", "s", "db.url", "u", "dbx", "no")).getConfigStore("s");
        assertEquals(ImmutableMap.of("url", "u"), store.getAllForPrefix("db.", true));

        // db.new lies outside the requested key set yet is written, since the result, not the set,
        // decides what is stored.
        store.updateAll(ImmutableSet.of("db.url"), old -> ImmutableMap.of("db.url", "u2", "db.new", "n"));
        assertEquals(ImmutableMap.of("url", "u2", "new", "n"), new HashMap<>(store.getAllForPrefix("db.", true)));

        // A null key is expected to fail with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> store.put(null, "v"));

        // an absent key reaches the updater as null
        assertNull(store.update("count", old -> old == null ? "1" : old + "1"));
        assertEquals("1", store.get("count"));
    }

    @Test
    void cachingStoreShowsItsOwnWrites() throws Exception {
        SQLConfigStoreFactory factory = new SQLConfigStoreFactory(DS, null, "CFG_CACHE", props("scope", "s", "k", "1"));
        // This instance is read first, so it keeps k = "1" while a fresh instance from the factory
        // writes "2". Its own put of "other" drops what it kept, and the next read sees "2".
        ConfigStore store = factory.getConfigStore("s");
        assertEquals("1", store.get("k"));
        factory.getConfigStore("s").put("k", "2");
        assertEquals("1", store.get("k"));
        store.put("other", "x");
        assertEquals("2", store.get("k"));
        store.remove("k");
        assertNull(store.get("k"));
    }
}
