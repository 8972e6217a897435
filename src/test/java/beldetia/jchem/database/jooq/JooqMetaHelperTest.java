/*
 * Tests the jOOQ meta helpers on a Derby schema holding one table, one sequence and the Liquibase
 * lock table, for this package and the legacy webservice2 util package. Lookups of schema, tables
 * and columns are expected to ignore case, keep columns in definition order and skip the lock
 * table. Reading the current schema through a context must give back every connection it takes.
 */
package beldetia.jchem.database.jooq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.TestDatabases;
import beldetia.jchem.database.liquibase.LiquibaseHelper;

import com.google.common.collect.ImmutableList;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.jooq.DSLContext;
import org.jooq.util.Database;
import org.jooq.util.SchemaDefinition;
import org.jooq.util.TableDefinition;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JooqMetaHelperTest {

    private static final DataSource DS = TestDatabases.dataSource("jooqmeta");

    @BeforeAll
    static void createObjects() throws Exception {
        // Runs once for the class, since the objects stay in this class's in-memory database for
        // all its tests.
        TestDatabases.execute(DS, "CREATE TABLE META_T (ID INT, NAME VARCHAR(20))", "CREATE SEQUENCE META_SEQ");
        try (Connection conn = DS.getConnection()) {
            // Taking and releasing the lock leaves the lock table in the schema, which getTables
            // must then skip.
            LiquibaseHelper.DbLock lock = LiquibaseHelper.dbLock(conn);
            lock.lock();
            lock.releaseLock();
        }
    }

    @Test
    void readsSchemaMetadata() throws Exception {
        try (Connection conn = DS.getConnection()) {
            Database db = AutoDSL.getDatabaseForConnection(conn);
            SchemaDefinition schema = JooqMetaHelper.getSchema(db, null);
            assertEquals("APP", schema.getName());
            assertEquals("APP", JooqMetaHelper.getCurrentSchema(AutoDSL.using(conn)));

            // Lower-case "meta_t" still finds META_T, and mixed case works for the
            // schema-qualified column lookup too.
            TableDefinition table = JooqMetaHelper.getTable(db, schema, "meta_t");
            assertEquals("META_T", table.getName());
            assertEquals("NAME", JooqMetaHelper.getColumn(db, "APP", "Meta_T", "name").getName());
            assertEquals(ImmutableList.of("ID", "NAME"), new ArrayList<>(JooqMetaHelper.getColumns(db, "APP", "META_T").keySet()));
            // With true, the keys come back lower-cased, in the same column order.
            assertEquals(ImmutableList.of("id", "name"), new ArrayList<>(JooqMetaHelper.getColumns(table, true).keySet()));
            assertEquals(String.class, JooqMetaHelper.getField(table, "name", String.class).getType());
            // An unknown column gives null, not an exception.
            assertNull(JooqMetaHelper.getColumn(table, "missing"));

            // the Liquibase lock table is left out
            assertEquals(ImmutableList.of("META_T"), new ArrayList<>(JooqMetaHelper.getTables(db, schema).keySet()));
            assertEquals(ImmutableList.of("META_SEQ"), new ArrayList<>(JooqMetaHelper.getSequences(db, schema).keySet()));
        }
    }

    @Test
    void currentSchemaGivesBackThePooledConnection() throws Exception {
        List<Connection> taken = new ArrayList<>();
        // Forwards every call to DS and records each Connection handed out, so the test can check
        // that they all end closed.
        DataSource recording = (DataSource) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DataSource.class}, (proxy, method, args) -> {
                    Object result = method.invoke(DS, args);
                    if (result instanceof Connection) {
                        taken.add((Connection) result);
                    }
                    return result;
                });
        DSLContext ctx = AutoDSL.contextProvider(recording).ctx();
        assertEquals("APP", JooqMetaHelper.getCurrentSchema(ctx));
        assertEquals("APP", beldetia.jchem.webservice2.util.JooqMetaHelper.getCurrentSchema(ctx));
        // Three connections in all, taken by building the provider and by the two lookups, each
        // closed by this point.
        assertEquals(3, taken.size());
        for (Connection conn : taken) {
            assertTrue(conn.isClosed());
        }
    }

    @Test
    void legacyHelperReadsTheSameMetadata() throws Exception {
        try (Connection conn = DS.getConnection()) {
            Database db = beldetia.jchem.webservice2.util.AutoDSL.getDatabaseForConnection(conn);
            // The legacy helper takes a Connection where the new one takes a context.
            assertEquals("APP", beldetia.jchem.webservice2.util.JooqMetaHelper.getCurrentSchema(conn));
            SchemaDefinition schema = beldetia.jchem.webservice2.util.JooqMetaHelper.getSchema(db, null);
            // The legacy getTable takes the schema name as a string rather than a definition.
            assertEquals("META_T", beldetia.jchem.webservice2.util.JooqMetaHelper.getTable(db, "APP", "meta_t").getName());
            assertEquals("ID", beldetia.jchem.webservice2.util.JooqMetaHelper.getColumn(db, null, "META_T", "id").getName());
            assertEquals(ImmutableList.of("ID", "NAME"),
                    new ArrayList<>(beldetia.jchem.webservice2.util.JooqMetaHelper.getColumns(db, null, "META_T").keySet()));
            assertEquals(ImmutableList.of("META_T"),
                    new ArrayList<>(beldetia.jchem.webservice2.util.JooqMetaHelper.getTables(db, schema).keySet()));
        }
    }
}
