/*
 * Chooses a jOOQ SQL dialect from a JDBC connection's metadata and builds jOOQ query contexts and
 * jOOQ-meta Database objects for that dialect. contextProvider detects the dialect once over a
 * short-lived connection and returns a provider whose contexts and databases draw new connections
 * from the DataSource. getDatabaseForConnection maps the dialect to a jOOQ-meta implementation,
 * configures it to read every object, and binds it to the given connection, which the caller still
 * owns.
 */
package beldetia.jchem.database.jooq;

import com.beldetia.connect.common.util.ExceptionHandler;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.jooq.conf.Settings;
import org.jooq.conf.StatementType;
import org.jooq.impl.DSL;
import org.jooq.impl.DataSourceConnectionProvider;
import org.jooq.util.Database;
import org.jooq.util.ase.ASEDatabase;
import org.jooq.util.cubrid.CUBRIDDatabase;
import org.jooq.util.db2.DB2Database;
import org.jooq.util.derby.DerbyDatabase;
import org.jooq.util.firebird.FirebirdDatabase;
import org.jooq.util.h2.H2Database;
import org.jooq.util.hsqldb.HSQLDBDatabase;
import org.jooq.util.ingres.IngresDatabase;
import org.jooq.util.mariadb.MariaDBDatabase;
import org.jooq.util.mysql.MySQLDatabase;
import org.jooq.util.oracle.OracleDatabase;
import org.jooq.util.postgres.PostgresDatabase;
import org.jooq.util.sqlite.SQLiteDatabase;
import org.jooq.util.sqlserver.SQLServerDatabase;
import org.jooq.util.sybase.SybaseDatabase;

public class AutoDSL extends DSL {
    
    private static Settings getDefaultSettings() {
        // Every context from contextProvider executes with optimistic locking and prepared
        // statements.
        return new Settings().withExecuteWithOptimisticLocking(true).withStatementType(StatementType.PREPARED_STATEMENT);
    }
    
    public static DSLContextProvider contextProvider(final DataSource dataSource) throws SQLException {
        // This connection serves only for dialect detection and is closed before returning; the
        // detected dialect is captured for every later ctx() and database() call.
        try (Connection conn = dataSource.getConnection()) {
            final SQLDialect dialect = chooseDialectForConnection(conn);
            return new DSLContextProvider() {
                @Override
                public DSLContext ctx() {
                    // A DataSourceConnectionProvider takes a connection from the DataSource for
                    // each execution and gives it back afterwards, so the context holds no
                    // connection between queries.
                    return using(new DataSourceConnectionProvider(dataSource), dialect, getDefaultSettings());
                }
                @Override
                public CloseableDatabase database() throws SQLException {
                    // The supplier opens a new connection each time it runs, so the returned
                    // database owns that connection and refresh() swaps it for a fresh one.
                    return new CloseableDatabaseImpl(() -> getDatabaseForConnection(dataSource.getConnection(), dialect));
                }

            };
        }
    }
    

    /**
     * Source of query contexts, and of metadata views that own their connections, for one
     * DataSource and dialect.
     */
    public static interface DSLContextProvider {
        DSLContext ctx();
        CloseableDatabase database() throws SQLException;
    }

    public static SQLDialect chooseDialectForConnection(Connection connection) {
        try {
            DatabaseMetaData metaData = connection.getMetaData();
            if (metaData == null) {
                throw new IllegalStateException("Missing connection metadata");
            }
            String productName = metaData.getDatabaseProductName();
            String productVersion = metaData.getDatabaseProductVersion();
            // The match is exact and case-sensitive, except that Oracle is accepted in both
            // spellings. Any other product, including a null name, ends up in the catch below and
            // is passed to ExceptionHandler.asIllegalState.
            switch (productName) {
                case "H2":
                    return SQLDialect.H2;
                case "PostgreSQL":
                    return SQLDialect.POSTGRES;
                case "oracle":
                case "Oracle":
                    return SQLDialect.ORACLE;
                case "MySQL":
                    return SQLDialect.MYSQL;
                case "Apache Derby":
                    return SQLDialect.DERBY;
                case "Microsoft SQL Server":
                    // Only version 10.x maps to the 2008 dialect: a version string such as
                    // 10.50.1600 gives SQLSERVER2008, while 11.0.2100 gives SQLSERVER.
                    if (productVersion.startsWith("10.")) {
                        return SQLDialect.SQLSERVER2008;
                    } else {
                        return SQLDialect.SQLSERVER;
                    }
                case "SQLite":
                    return SQLDialect.SQLITE;
                default:
                    throw new IllegalStateException("Unknown database product: " + productName + " - " + productVersion);
            }
        } catch (Exception e) {
            throw ExceptionHandler.asIllegalState(e);
        }
    }

    

    public static Database getDatabaseForConnection(Connection connection) {
        // Reads the connection metadata on each call to choose the dialect.
        return getDatabaseForConnection(connection, chooseDialectForConnection(connection));
    }

    public static Database getDatabaseForConnection(Connection connection, SQLDialect dialect) {
        Database database = getDatabaseForDialect(dialect);
        database.setConnection(connection);
        return database;
    }

    /**
     * Covers more dialects than chooseDialectForConnection can detect, for callers that pass a
     * dialect directly.
     */
    private static Database getDatabaseForDialect(SQLDialect dialect) {
        Database database;
        switch (dialect) {
            case ASE:
                database = new ASEDatabase();
                break;
            case CUBRID:
                database = new CUBRIDDatabase();
                break;
            case DB2:
                database = new DB2Database();
                break;
            case DERBY:
                database = new DerbyDatabase();
                break;
            case FIREBIRD:
                database = new FirebirdDatabase();
                break;
            case H2:
                database = new H2Database();
                break;
            case INGRES:
                database = new IngresDatabase();
                break;
            case MARIADB:
                database = new MariaDBDatabase();
                break;
            case MYSQL:
                database = new MySQLDatabase();
                break;
            case ORACLE:
                database = new OracleDatabase();
                break;
            case POSTGRES:
                database = new PostgresDatabase();
                break;
            case SQLITE:
                database = new SQLiteDatabase();
                break;
            case SQLSERVER:
            case SQLSERVER2008:
            case SQLSERVER2012:
                database = new SQLServerDatabase();
                break;
            case SYBASE:
                database = new SybaseDatabase();
                break;
            case HSQLDB:
                database = new HSQLDBDatabase();
                break;
            default:
                throw new IllegalStateException("Missing Jooq database impelmentation for: " + dialect);
        }
        // Empty excludes, an include pattern of .* and an empty forced-type list mean no object is
        // filtered out by name and no forced type mapping is applied.
        database.setExcludes(new String[]{});
        database.setIncludes(new String[]{".*"});
        database.setConfiguredForcedTypes(Lists.newArrayList());
        return database;
    }

    /**
     * Builds a context on the database's own connection and dialect; closing that connection stays
     * with whoever owns the database.
     */
    static DSLContext using(Database database) {
        return using(database.getConnection(), database.getDialect());
    }

    /**
     * Looks up the dialect from metadata on every call; the context works on this connection,
     * which the caller must keep open and later close.
     */
    public static DSLContext using(Connection connection) {
        return using(connection, chooseDialectForConnection(connection));
    }
    
}
