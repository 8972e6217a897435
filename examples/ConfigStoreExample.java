/*
 * Runs the config store the way the web service does: an in-memory Derby data source is handed to
 * the factory with two seed Properties, each naming its scope in a "scope" entry. The web scope is
 * read by prefix with and without cutting, then written through update and remove, and printed.
 * The batch scope is only read.
 */
import beldetia.jchem.database.configstore.SQLConfigStoreFactory;
import beldetia.jchem.database.util.DerbyShutdownHelper;
import beldetia.jchem.ws2common.configstore.ConfigStore;

import java.util.Properties;

import org.apache.derby.jdbc.EmbeddedDataSource;

/**
 * Uses the config store as the web service does: it hands in a DataSource, seeds two scopes and
 * reads and writes one of them; the container's shutdown is played at the end.
 */
public class ConfigStoreExample {

    public static void main(String[] args) throws Exception {
        EmbeddedDataSource ds = new EmbeddedDataSource();
        ds.setDatabaseName("memory:example");
        ds.setCreateDatabase("create");

        Properties web = new Properties();
        web.setProperty("scope", "web");
        web.setProperty("db.url", "jdbc:derby:memory:example");
        web.setProperty("db.user", "app");
        web.setProperty("title", "Back end");
        Properties batch = new Properties();
        batch.setProperty("scope", "batch");
        batch.setProperty("db.url", "jdbc:derby:memory:batch");

        SQLConfigStoreFactory factory = new SQLConfigStoreFactory(ds, "APP", "CONFIG_STORE", web, batch);
        ConfigStore store = factory.getConfigStore("web");
        System.out.println("web db.*:         " + store.getAllForPrefix("db.", false));
        // Cut strips "db.", so the keys print as url and user.
        System.out.println("web db.* cut:     " + store.getAllForPrefix("db.", true));
        System.out.println("batch db.* cut:   " + factory.getConfigStore("batch").getAllForPrefix("db.", true));

        // The lambda gets the current value, so title becomes "Back end (updated)". Update returns
        // the old value, which is unused here.
        store.update("title", oldValue -> oldValue + " (updated)");
        store.remove("db.user");
        System.out.println("web after writes: " + store);
        System.out.println("web modified:     " + store.lastModified());

        new DerbyShutdownHelper().destroy();
    }
}
