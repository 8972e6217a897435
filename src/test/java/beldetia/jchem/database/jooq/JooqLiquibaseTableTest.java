/*
 * Tests wrapping a Liquibase table snapshot as a jOOQ table, in this package's JooqLiquibaseTable
 * and the one of the webservice2 configstore package. The tests cover rendering, case-insensitive
 * column lookup, typed field access and behavior without a snapshot.
 */
package beldetia.jchem.database.jooq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.TestDatabases;
import beldetia.jchem.database.liquibase.LiquibaseHelper;

import java.sql.Connection;

import javax.sql.DataSource;

import liquibase.database.Database;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.SnapshotGeneratorFactory;
import liquibase.structure.core.Table;

import org.jooq.impl.DSL;
import org.junit.jupiter.api.Test;

class JooqLiquibaseTableTest {

    private static final DataSource DS = TestDatabases.dataSource("jooqliquibase");

    @Test
    void snapshotTableBecomesJooqTableInBothPackages() throws Exception {
        TestDatabases.execute(DS, "CREATE TABLE SNAP_T (ID INT, NAME VARCHAR(20))");
        try (Connection conn = DS.getConnection()) {
            Database db = LiquibaseHelper.findCorrectDatabaseImplementation(conn);
            // Snapshots the whole default schema and takes SNAP_T from it by name.
            Table snapshot = SnapshotGeneratorFactory.getInstance()
                    .createSnapshot(db.getDefaultSchema(), db, new SnapshotControl(db)).get(new Table(null, null, "SNAP_T"));

            JooqLiquibaseTable table = new JooqLiquibaseTable(db, null, snapshot);
            assertTrue(table.isValid());
            // No schema was passed, so the APP in the rendered name is expected to come from the
            // snapshot.
            assertEquals("\"APP\".\"SNAP_T\"", DSL.using(conn).render(table.getJooqTable()));
            assertTrue(table.hasColumn("name"));
            // Lookup ignores case: "Id" finds the column stored as ID.
            assertEquals("ID", table.getColumn("Id").getLiquibaseColumn().getName());
            // The field must fit the requested class: INT gives an Integer field, which is a
            // Number, while asking String of ID two lines down is refused. An unknown name gives
            // null.
            assertEquals(Integer.class, table.getJooqField(Number.class, "id").getType());
            assertNull(table.getJooqField(String.class, "missing"));
            assertThrows(IllegalStateException.class, () -> table.getJooqField(String.class, "ID"));
            // A null snapshot gives a table that reports itself invalid; the legacy class gives a
            // null jOOQ table instead.
            assertFalse(new JooqLiquibaseTable(db, "APP", null).isValid());

            beldetia.jchem.webservice2.configstore.JooqLiquibaseTable legacy =
                    new beldetia.jchem.webservice2.configstore.JooqLiquibaseTable(db, null, snapshot);
            assertEquals(table.getJooqTable(), legacy.getJooqTable());
            assertEquals(String.class, legacy.getJooqField(String.class, "name").getType());
            assertThrows(IllegalStateException.class, () -> legacy.getJooqField(String.class, "id"));
            assertNull(new beldetia.jchem.webservice2.configstore.JooqLiquibaseTable(db, "APP", null).getJooqTable());
        }
    }
}
