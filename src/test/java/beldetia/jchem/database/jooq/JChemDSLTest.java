/*
 * Checks that DbTableInfo names render as quoted jOOQ table references and select from the right
 * schema, in both JChemDSL classes.
 */
package beldetia.jchem.database.jooq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import beldetia.jchem.TestDatabases;
import beldetia.jchem.ws2common.dto.DbTableInfo;

import java.sql.Connection;

import javax.sql.DataSource;

import org.jooq.DSLContext;
import org.junit.jupiter.api.Test;

class JChemDSLTest {

    @Test
    void tableReferencesFromDbTableInfo() throws Exception {
        DataSource ds = TestDatabases.dataSource("jchemdsl");
        // REF_T goes to the default schema with one row, while OTHER.REF_T stays empty, so the
        // counts 1 and 0 below tell the two apart.
        TestDatabases.execute(ds, "CREATE TABLE REF_T (ID INT)", "INSERT INTO REF_T VALUES (7)",
                "CREATE TABLE OTHER.REF_T (ID INT)");
        try (Connection conn = ds.getConnection()) {
            DSLContext ctx = AutoDSL.using(conn);
            DbTableInfo qualified = new DbTableInfo("OTHER.REF_T");
            assertEquals("\"OTHER\".\"REF_T\"", JChemDSL.getTableSql(qualified, ctx));
            assertEquals("\"REF_T\"", JChemDSL.getTableSql(new DbTableInfo("REF_T"), ctx));

            assertEquals(1, ctx.selectFrom(JChemDSL.table(new DbTableInfo("REF_T"))).fetch().size());
            assertEquals(0, ctx.selectFrom(beldetia.jchem.webservice2.util.JChemDSL.table(qualified)).fetch().size());
            // Both classes must build equal table references from the same name.
            assertEquals(JChemDSL.table(qualified), beldetia.jchem.webservice2.util.JChemDSL.table(qualified));
        }
    }
}
