/*
 * Checks that DerbyShutdownHelper.destroy shuts the database down only when it is not called from
 * JUnit. On the test thread it leaves an open connection alone, while on a separate thread it
 * closes it. A new connection then still finds the row inserted before the shutdown.
 */
package beldetia.jchem.database.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.TestDatabases;

import java.sql.Connection;
import java.sql.ResultSet;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

class DerbyShutdownHelperTest {

    @Test
    void shutsDerbyDownOutsideJUnitOnly() throws Exception {
        DataSource ds = TestDatabases.dataSource("shutdown");
        TestDatabases.execute(ds, "CREATE TABLE KEPT (ID INT)", "INSERT INTO KEPT VALUES (1)");
        try (Connection conn = ds.getConnection()) {
            // Called on the test thread, whose stack holds JUnit frames, so the connection must
            // stay open.
            new DerbyShutdownHelper().destroy();
            assertFalse(conn.isClosed());

            // a container's thread has no JUnit frames on its stack
            Thread container = new Thread(() -> {
                try {
                    new DerbyShutdownHelper().destroy();
                } catch (Exception e) {
                    // Wrapping lets the checked exception pass through the Runnable. A failure
                    // here does not fail the test directly; only the isClosed check below catches
                    // it.
                    throw new IllegalStateException(e);
                }
            });
            container.start();
            // join makes the isClosed check below run only after the other thread's shutdown has
            // finished.
            container.join();
            assertTrue(conn.isClosed());
        }
        // the next connection boots Derby again; in-memory data outlives the shutdown
        try (Connection conn = ds.getConnection(); ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM KEPT")) {
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
    }
}
