package beldetia.jchem;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.derby.jdbc.EmbeddedDataSource;

/**
 * In-memory embedded Derby databases, one name per test class, handed in as the web service does.
 */
public final class TestDatabases {

    private TestDatabases() {}

    public static DataSource dataSource(String name) {
        EmbeddedDataSource ds = new EmbeddedDataSource();
        // Each name is its own in-memory database, shared by every DataSource with that name while
        // the JVM runs.
        ds.setDatabaseName("memory:" + name);
        // The database is created on first connection; later connections reach the existing one.
        ds.setCreateDatabase("create");
        return ds;
    }

    /**
     * Runs fixed DDL or DML of a test; values never come from outside.
     */
    public static void execute(DataSource ds, String... statements) throws SQLException {
        // One statement runs each SQL string in turn. The first failure throws, and the remaining
        // strings do not run.
        try (Connection conn = ds.getConnection(); Statement stmt = conn.createStatement()) {
            for (String sql : statements) {
                stmt.execute(sql);
            }
        }
    }
}
