/*
 * Exercises LiquibaseHelper's schema changes and its change-log lock against one shared data
 * source. The first test builds a table through a chain of column changes, reads the result back
 * through JDBC metadata, and then drops the table and a sequence. The second test takes and
 * releases the lock. It then plants a lock row owned by "elsewhere" and granted ten minutes ago,
 * and expects a new lock to take it over. Both tests use the same data source, so their object
 * names must not clash.
 */
package beldetia.jchem.database.liquibase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.TestDatabases;
import beldetia.jchem.database.util.DbMetaDataHelper;

import com.google.common.collect.ImmutableMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;
import java.util.TreeMap;

import javax.sql.DataSource;

import liquibase.database.Database;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class LiquibaseHelperTest {

    /**
     * Shared by both tests, so each test uses its own table and sequence names.
     */
    private static final DataSource DS = TestDatabases.dataSource("liquibasehelper");

    /** Column name to type and size, as the database reports them. */
    private static Map<String, String> columns(Connection conn, String table) throws SQLException {
        Map<String, String> columns = new TreeMap<>();
        // Reads every column ("%") of the table in schema APP, so the table name must be given in
        // its stored upper case.
        try (ResultSet rs = conn.getMetaData().getColumns(null, "APP", table, "%")) {
            while (rs.next()) {
                // The size is appended to the type name, so INTEGER reports as INTEGER(10) and the
                // widened column reports as VARCHAR(50).
                columns.put(rs.getString("COLUMN_NAME"), rs.getString("TYPE_NAME") + "(" + rs.getInt("COLUMN_SIZE") + ")");
            }
        }
        return columns;
    }

    @Test
    void changesTablesColumnsAndSequences() throws Exception {
        // Created with plain SQL so that dropSequence later has an existing sequence to remove.
        TestDatabases.execute(DS, "CREATE SEQUENCE LB_SEQ");
        try (Connection conn = DS.getConnection()) {
            Database db = LiquibaseHelper.findCorrectDatabaseImplementation(conn);
            LiquibaseHelper.createTable(db, "APP", "LB_T",
                    LiquibaseHelper.createColumn("ID", "INTEGER"), LiquibaseHelper.createColumn("NAME", "VARCHAR(20)"));
            LiquibaseHelper.addColumn(db, "APP", "LB_T", "NOTE", "VARCHAR(10)");
            // The rename is given the column type again alongside the old and new names.
            LiquibaseHelper.renameColumn(db, "APP", "LB_T", "NOTE", "REMARK", "VARCHAR(10)");
            LiquibaseHelper.modifyDataType(db, "APP", "LB_T", "REMARK", "VARCHAR(50)");
            LiquibaseHelper.dropColumn(db, "APP", "LB_T", "NAME");
            // After NOTE is renamed to REMARK, widened to 50 and NAME is dropped, only ID and
            // REMARK remain.
            assertEquals(ImmutableMap.of("ID", "INTEGER(10)", "REMARK", "VARCHAR(50)"), columns(conn, "LB_T"));

            LiquibaseHelper.dropTable(db, "APP", "LB_T", false);
            assertFalse(DbMetaDataHelper.listTables(conn, "APP").contains("LB_T"));
            LiquibaseHelper.dropSequence(db, "APP", "LB_SEQ");
            // A count of 0 in Derby's sequence catalog proves the sequence is gone.
            try (ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM SYS.SYSSEQUENCES WHERE SEQUENCENAME = 'LB_SEQ'")) {
                rs.next();
                assertEquals(0, rs.getInt(1));
            }
        }
    }

    private static boolean locked(Connection conn, String by) throws SQLException {
        // The owner is matched with LIKE, so "%" finds a lock held by anyone and "elsewhere" finds
        // only the planted one.
        try (PreparedStatement stmt = conn.prepareStatement("SELECT COUNT(*) FROM DATABASECHANGELOGLOCK WHERE LOCKED = TRUE AND LOCKEDBY LIKE ?")) {
            stmt.setString(1, by);
            try (ResultSet rs = stmt.executeQuery()) {
                rs.next();
                return rs.getInt(1) > 0;
            }
        }
    }

    /**
     * The 60-second timeout fails the test if lock() keeps waiting on the planted lock instead of
     * taking it over.
     */
    @Test
    @Timeout(60)
    void dbLockTakesOverStaleLock() throws Exception {
        try (Connection conn = DS.getConnection()) {
            LiquibaseHelper.DbLock lock = LiquibaseHelper.dbLock(conn);
            lock.lock();
            assertTrue(locked(conn, "%"));
            lock.releaseLock();
            assertFalse(locked(conn, "%"));

            // Writes the lock row directly, as if another owner had taken the lock and never
            // released it.
            try (PreparedStatement stmt = conn.prepareStatement(
                    "UPDATE DATABASECHANGELOGLOCK SET LOCKED = TRUE, LOCKGRANTED = ?, LOCKEDBY = ? WHERE ID = 1")) {
                // 10 * 60 * 1000 = 600000 ms, so the planted lock appears to have been granted ten
                // minutes ago.
                stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis() - 10 * 60 * 1000));
                stmt.setString(2, "elsewhere");
                stmt.executeUpdate();
            }
            // With the 60 passed here, lock() is expected to replace the planted lock rather than
            // wait for it.
            LiquibaseHelper.DbLock takeOver = LiquibaseHelper.dbLock(conn, 60);
            takeOver.lock();
            assertTrue(locked(conn, "%"));
            // The row is still locked but no longer names "elsewhere" as owner, which shows the
            // lock was taken over rather than left in place.
            assertFalse(locked(conn, "elsewhere"));
            takeOver.releaseLock();
            assertFalse(locked(conn, "%"));
        }
    }
}
