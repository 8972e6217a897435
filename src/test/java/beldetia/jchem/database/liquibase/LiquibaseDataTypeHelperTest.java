/*
 * Checks two helpers that turn JDBC type codes into Liquibase data types and SQL type strings: the
 * newer LiquibaseDataTypeHelper and the older mappings on JooqLiquibaseColumn. Each test opens a
 * connection from the "liquibasetypes" test data source and resolves a Liquibase Database from it.
 * It then asserts mappings against that database. Unsupported codes such as ARRAY and BINARY are
 * expected to throw IllegalStateException rather than yield a value.
 */
package beldetia.jchem.database.liquibase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.TestDatabases;
import beldetia.jchem.webservice2.util.JooqLiquibaseColumn;

import java.sql.Connection;
import java.sql.Types;
import java.util.Date;
import java.util.Set;

import liquibase.database.Database;
import liquibase.datatype.core.ClobType;
import liquibase.datatype.core.IntType;
import liquibase.datatype.core.VarcharType;

import org.jooq.impl.SQLDataType;
import org.junit.jupiter.api.Test;

class LiquibaseDataTypeHelperTest {

    @Test
    void mapsTypeIdsToDerbyTypes() throws Exception {
        try (Connection conn = TestDatabases.dataSource("liquibasetypes").getConnection()) {
            // The Database is resolved from the live connection, so the SQL strings asserted below
            // are this database's spelling of each type.
            Database db = LiquibaseHelper.findCorrectDatabaseImplementation(conn);
            Set<Integer> supported = LiquibaseDataTypeHelper.getSupportedTypeIds();
            assertTrue(supported.containsAll(Set.of(Types.VARCHAR, Types.CLOB, Types.TIMESTAMP, Types.INTEGER)));
            // ARRAY is outside the supported set, which is why the lookup for it further down must
            // throw.
            assertFalse(supported.contains(Types.ARRAY));

            assertTrue(LiquibaseDataTypeHelper.getLiquibaseDataType(db, Types.VARCHAR) instanceof VarcharType);
            assertThrows(IllegalStateException.class, () -> LiquibaseDataTypeHelper.getLiquibaseDataType(db, Types.ARRAY));
            // The length argument becomes the parenthesised size, so 200 gives VARCHAR(200).
            assertEquals("VARCHAR(200)", LiquibaseDataTypeHelper.getSQLType(db, Types.VARCHAR, 200));
            assertEquals("INTEGER", LiquibaseDataTypeHelper.guessSQLType(db, int.class));
            assertEquals("TIMESTAMP", LiquibaseDataTypeHelper.guessSQLType(db, Date.class));
            // Long is expected to map to VARCHAR(256), not to a numeric type.
            assertEquals("VARCHAR(256)", LiquibaseDataTypeHelper.guessSQLType(db, Long.class));
        }
    }

    @Test
    void legacyColumnTypeMapping() throws Exception {
        try (Connection conn = TestDatabases.dataSource("liquibasetypes").getConnection()) {
            Database db = LiquibaseHelper.findCorrectDatabaseImplementation(conn);
            // assertSame requires the exact jOOQ constant instance, not just an equal type.
            assertSame(SQLDataType.BIGINT, JooqLiquibaseColumn.getJooqDataType(Types.BIGINT));
            assertThrows(IllegalStateException.class, () -> JooqLiquibaseColumn.getJooqDataType(Types.ARRAY));
            assertTrue(JooqLiquibaseColumn.getLiquibaseDataType(db, Types.INTEGER) instanceof IntType);
            // Precision 10 and scale 2 give DECIMAL(10, 2), with a space after the comma.
            assertEquals("DECIMAL(10, 2)", JooqLiquibaseColumn.getSQLType(db, Types.DECIMAL, 10, 2));
            assertEquals("CLOB", JooqLiquibaseColumn.getSQLType(db, Types.CLOB));
            assertTrue(JooqLiquibaseColumn.convertLiquibase_deprecated(db, Types.CLOB) instanceof ClobType);
            // The deprecated converter accepts CLOB but rejects BINARY.
            assertThrows(IllegalStateException.class, () -> JooqLiquibaseColumn.convertLiquibase_deprecated(db, Types.BINARY));
        }
    }
}
