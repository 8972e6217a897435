/*
 * Extends jOOQ's DSL with helpers that pick a SQL dialect from a live JDBC connection and build
 * objects for it. chooseDialectForConnection reads the product name, and for SQL Server also the
 * version, from the connection metadata. getDatabaseForConnection and the using methods feed that
 * dialect into a jOOQ-meta Database or a DSLContext. An unknown product stops the chain with an
 * exception, so nothing is built for it.
 */
package beldetia.jchem.webservice2.util;

import com.beldetia.connect.common.util.ExceptionHandler;

import java.sql.Connection;
import java.util.ArrayList;

import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.jooq.conf.Settings;
import org.jooq.conf.StatementType;
import org.jooq.impl.DSL;
import org.jooq.util.Database;
import org.jooq.util.ase.ASEDatabase;
import org.jooq.util.cubrid.CUBRIDDatabase;
import org.jooq.util.db2.DB2Database;
import org.jooq.util.derby.DerbyDatabase;
import org.jooq.util.firebird.FirebirdDatabase;
import org.jooq.util.h2.H2Database;
import org.jooq.util.ingres.IngresDatabase;
import org.jooq.util.mariadb.MariaDBDatabase;
import org.jooq.util.mysql.MySQLDatabase;
import org.jooq.util.oracle.OracleDatabase;
import org.jooq.util.postgres.PostgresDatabase;
import org.jooq.util.sqlite.SQLiteDatabase;
import org.jooq.util.sqlserver.SQLServerDatabase;
import org.jooq.util.sybase.SybaseDatabase;

public class AutoDSL extends DSL {

    /**
     * Names are compared exactly and case-sensitively, which is why both "oracle" and "Oracle" are
     * tested.
     */
    public static SQLDialect chooseDialectForConnection(Connection connection) {
        try {
            if (connection.getMetaData() == null) {
                throw new IllegalStateException("missing connection metadata");
            }
            String productName = connection.getMetaData().getDatabaseProductName();
            String productVersion = connection.getMetaData().getDatabaseProductVersion();
            if ("Apache Derby".equals(productName)) {
                return SQLDialect.DERBY;
            }
            if ("H2".equals(productName)) {
                return SQLDialect.H2;
            }
            if ("MySQL".equals(productName)) {
                return SQLDialect.MYSQL;
            }
            if ("oracle".equals(productName)) {
                return SQLDialect.ORACLE;
            }
            if ("SQLite".equals(productName)) {
                return SQLDialect.SQLITE;
            }
            // This branch must stay ahead of the general SQL Server one: a version such as
            // "10.50.1600" maps to SQLSERVER2008, while "11.0.2100" falls through to SQLSERVER.
            if ("Microsoft SQL Server".equals(productName) && productVersion.startsWith("10.")) {
                return SQLDialect.SQLSERVER2008;
            }
            if ("Microsoft SQL Server".equals(productName)) {
                return SQLDialect.SQLSERVER;
            }
            if ("Oracle".equals(productName)) {
                return SQLDialect.ORACLE;
            }
            if ("PostgreSQL".equals(productName)) {
                return SQLDialect.POSTGRES;
            }
            throw new IllegalStateException("unknown database product: " + productName + " - " + productVersion);
        } catch (Exception ex) {
            throw ExceptionHandler.asIllegalState(ex);
        }
    }

    /**
     * Sets the metadata reader up to see every object: no exclude patterns, the include pattern
     * ".*" matching any name, and an empty forced-type list. Detection errors and dialects without
     * an implementation surface as exceptions before the connection is set.
     */
    public static Database getDatabaseForConnection(Connection connection) {
        Database database = getDatabaseForDialect(chooseDialectForConnection(connection));
        database.setConnection(connection);
        database.setExcludes(new String[0]);
        database.setIncludes(new String[]{".*"});
        database.setConfiguredForcedTypes(new ArrayList<org.jooq.util.jaxb.ForcedType>());
        return database;
    }

    /**
     * SQLSERVER, SQLSERVER2008 and SQLSERVER2012 share one implementation; any dialect not listed
     * reaches the default branch and throws.
     */
    public static Database getDatabaseForDialect(SQLDialect dialect) {
        switch (dialect) {
            case ASE:
                return new ASEDatabase();
            case CUBRID:
                return new CUBRIDDatabase();
            case DB2:
                return new DB2Database();
            case DERBY:
                return new DerbyDatabase();
            case FIREBIRD:
                return new FirebirdDatabase();
            case H2:
                return new H2Database();
            case INGRES:
                return new IngresDatabase();
            case MARIADB:
                return new MariaDBDatabase();
            case MYSQL:
                return new MySQLDatabase();
            case ORACLE:
                return new OracleDatabase();
            case POSTGRES:
                return new PostgresDatabase();
            case SQLITE:
                return new SQLiteDatabase();
            case SQLSERVER:
                return new SQLServerDatabase();
            case SQLSERVER2008:
                return new SQLServerDatabase();
            case SQLSERVER2012:
                return new SQLServerDatabase();
            case SYBASE:
                return new SybaseDatabase();
            default:
                throw new IllegalStateException("missing database impelmentation for: " + dialect);
        }
    }

    /**
     * The dialect is detected from the connection's metadata on every call; pass it to the
     * two-argument form to skip detection.
     */
    public static DSLContext using(Connection connection) {
        return using(connection, chooseDialectForConnection(connection));
    }

    /**
     * Every context built this way sends statements as prepared statements with bind values, and
     * has optimistic locking on, so UpdatableRecord store and delete calls check for concurrent
     * changes; the three-argument using is the one inherited from DSL.
     */
    public static DSLContext using(Connection connection, SQLDialect dialect) {
        return using(connection, dialect, new Settings()
                .withExecuteWithOptimisticLocking(true)
                .withStatementType(StatementType.PREPARED_STATEMENT));
    }

}
