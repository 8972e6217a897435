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
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

class SQLConfigStoreFactoryTest {

    private static final DataSource DS = TestDatabases.dataSource("configstore");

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
        assertEquals(3, store.size());
        assertTrue(store.containsKey("title"));

        store.putAll(ImmutableMap.of("mail.host", "h", "mail.port", "25"));
        assertEquals("T", store.update("title", old -> old + "2"));
        store.updateAll(ImmutableSet.of("db.user"), old -> ImmutableMap.of("db.user", old.get("db.user") + "!"));
        store.updateAllForPrefix("mail.", old -> ImmutableMap.of("mail.port", "587"));
        assertEquals(ImmutableMap.of("db.url", "jdbc:x", "db.user", "app!", "mail.host", "h", "mail.port", "587", "title", "T2"),
                new HashMap<>(store));
        assertEquals(4, store.getAllForPrefixes(ImmutableSet.of("db.", "mail.")).size());

        assertEquals("T2", store.remove("title"));
        assertEquals(1, store.removeAll(ImmutableSet.of("db.url")));
        assertEquals(1, store.retainAllForPrefixes(ImmutableSet.of("mail.")));
        assertEquals(1, store.retainAll(ImmutableSet.of("mail.host")));
        assertEquals(ImmutableMap.of("mail.host", "h"), new HashMap<>(store));

        Date modified = store.lastModified();
        assertNotNull(modified);
        Thread.sleep(10);
        store.touch();
        assertTrue(store.lastModified().after(modified));
        store.clear();
        assertTrue(store.isEmpty());
        assertNull(store.lastModified());
    }
}
