/*
 * Tests dialect detection and jOOQ contexts on embedded Derby, for the AutoDSL class of this
 * package and the one of the webservice2 util package side by side. A context provider built on a
 * DataSource hands out contexts and closeable databases whose connection is replaced on refresh. A
 * refresh that fails must leave the open connection in use, and an unknown database product must
 * be refused.
 */
package beldetia.jchem.database.jooq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.jchem.TestDatabases;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.jooq.SQLDialect;
import org.jooq.impl.DSL;
import org.jooq.util.derby.DerbyDatabase;
import org.junit.jupiter.api.Test;

class AutoDSLTest {

    private static final DataSource DS = TestDatabases.dataSource("autodsl");

    @Test
    void detectsDerbyInBothPackages() throws Exception {
        try (Connection conn = DS.getConnection()) {
            assertEquals(SQLDialect.DERBY, AutoDSL.chooseDialectForConnection(conn));
            assertEquals(SQLDialect.DERBY, beldetia.jchem.webservice2.util.AutoDSL.chooseDialectForConnection(conn));
            // The database computes the sum: 1 + 1 gives 2 here, and 1 + 2 gives 3 on the next
            // line.
            assertEquals(2, AutoDSL.using(conn).select(DSL.inline(1).add(1)).fetchOne().value1());
            assertEquals(3, beldetia.jchem.webservice2.util.AutoDSL.using(conn).select(DSL.inline(1).add(2)).fetchOne().value1());
            assertTrue(AutoDSL.getDatabaseForConnection(conn) instanceof DerbyDatabase);
            assertTrue(beldetia.jchem.webservice2.util.AutoDSL.getDatabaseForConnection(conn) instanceof DerbyDatabase);
        }
    }

    @Test
    void contextProviderGivesContextsAndRefreshableDatabases() throws Exception {
        AutoDSL.DSLContextProvider provider = AutoDSL.contextProvider(DS);
        assertEquals(SQLDialect.DERBY, provider.ctx().configuration().dialect());
        assertEquals(1, provider.ctx().selectOne().fetchOne().value1());

        try (CloseableDatabase database = provider.database()) {
            Connection first = database.getConnection();
            assertEquals("APP", JooqMetaHelper.getSchema(database, null).getName());
            // Refresh is expected to close the first connection and open a new one.
            database.refresh();
            assertTrue(first.isClosed());
            assertNotSame(first, database.getConnection());
            assertEquals(1, database.ctx().selectOne().fetchOne().value1());
            Connection second = database.getConnection();
            // Closing here and again at the end of the try must not fail.
            database.close();
            assertTrue(second.isClosed());
        }
    }

    @Test
    void failedRefreshKeepsTheOpenDatabase() throws Exception {
        // An array lets the handler lambda see the flag flip after it is built. While the flag is
        // false, every call goes to DS.
        boolean[] down = {false};
        DataSource flaky = (DataSource) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DataSource.class}, (proxy, method, args) -> {
                    if (down[0]) {
                        throw new SQLException("down");
                    }
                    return method.invoke(DS, args);
                });
        try (CloseableDatabase database = AutoDSL.contextProvider(flaky).database()) {
            // The source fails only after the database holds a connection, so refresh cannot open
            // a new one.
            down[0] = true;
            assertThrows(SQLException.class, database::refresh);
            assertEquals(1, database.ctx().selectOne().fetchOne().value1());
        }
    }

    @Test
    void unknownProductIsIllegalState() {
        // Every metadata call answers "NoSuchDB" and every connection call answers that metadata,
        // so the product name is one that no dialect matches.
        DatabaseMetaData meta = (DatabaseMetaData) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DatabaseMetaData.class}, (proxy, method, args) -> "NoSuchDB");
        Connection conn = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Connection.class}, (proxy, method, args) -> meta);
        assertThrows(IllegalStateException.class, () -> AutoDSL.chooseDialectForConnection(conn));
        assertThrows(IllegalStateException.class, () -> beldetia.jchem.webservice2.util.AutoDSL.chooseDialectForConnection(conn));
    }
}
