/*
 * Checks that DbMetaDataHelper lists only objects of the requested kind in the given schema. A
 * table, a view and a synonym are created in APP, and each is expected only in its own list. A
 * table created in OTHER appears only when OTHER is asked for.
 */
package beldetia.jchem.database.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import beldetia.jchem.TestDatabases;

import com.google.common.collect.ImmutableList;

import java.sql.Connection;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

class DbMetaDataHelperTest {

    @Test
    void listsObjectsOfOneTypeInSchema() throws Exception {
        DataSource ds = TestDatabases.dataSource("dbmetadata");
        // One object of each kind shares the default schema. The extra table in OTHER shows that
        // listing is filtered by schema.
        TestDatabases.execute(ds, "CREATE TABLE LIST_T (ID INT)", "CREATE VIEW LIST_V AS SELECT ID FROM LIST_T",
                "CREATE SYNONYM LIST_S FOR LIST_T", "CREATE TABLE OTHER.LIST_O (ID INT)");
        try (Connection conn = ds.getConnection()) {
            // unquoted names are folded to the stored case
            assertEquals(ImmutableList.of("LIST_T"), DbMetaDataHelper.listTables(conn, "app"));
            assertEquals(ImmutableList.of("LIST_V"), DbMetaDataHelper.listViews(conn, "APP"));
            assertEquals(ImmutableList.of("LIST_S"), DbMetaDataHelper.listSynonyms(conn, "APP"));
            assertEquals(ImmutableList.of("LIST_O"), DbMetaDataHelper.listTables(conn, "OTHER"));
        }
    }
}
