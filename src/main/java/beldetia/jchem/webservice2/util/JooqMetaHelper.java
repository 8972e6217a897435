/*
 * Looks up schema, table and column metadata through jOOQ-meta's Database, and finds a
 * connection's current schema with a query chosen by dialect. The calls chain downward: column
 * lookups resolve the table, the table lookup resolves the schema, and a missing schema name is
 * filled in from the live connection. getSchema first replaces the Database's configured schemata
 * with just the requested one. Any later lookup on that Database therefore follows whichever
 * schema was configured last.
 */
package beldetia.jchem.webservice2.util;

import beldetia.jchem.database.liquibase.LiquibaseHelper;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import liquibase.exception.DatabaseException;

import org.jooq.ConnectionProvider;
import org.jooq.DSLContext;
import org.jooq.Record1;
import org.jooq.SQLDialect;
import org.jooq.SelectSelectStep;
import org.jooq.exception.DataAccessException;
import org.jooq.impl.DSL;
import org.jooq.util.ColumnDefinition;
import org.jooq.util.Database;
import org.jooq.util.SchemaDefinition;
import org.jooq.util.TableDefinition;
import org.jooq.util.jaxb.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JooqMetaHelper {

    private static final Logger log = LoggerFactory.getLogger(JooqMetaHelper.class);

    public static ColumnDefinition getColumn(Database db, String schemaName, String tableName, String columnName)
            throws DataAccessException, SQLException {

        TableDefinition table = getTable(db, schemaName, tableName);
        return getColumn(table, columnName);
    }

    public static ColumnDefinition getColumn(TableDefinition table, String columnName) {
        // The true argument asks jOOQ-meta for a case-insensitive name match.
        return table.getColumn(columnName, true);
    }
    
    public static Map<String, ColumnDefinition> getColumns(Database db, String schemaName, String tableName) 
            throws DataAccessException, SQLException {
        
        TableDefinition table = getTable(db, schemaName, tableName);
        // Keys keep the database's own spelling because lowerCase is false here.
        return getColumns(table, false);
    }
    
    /**
     * Maps.uniqueIndex throws IllegalArgumentException on a duplicate key, so with lowerCase true
     * columns "Name" and "NAME" make this fail. The map is immutable and keeps the table's column
     * order.
     */
    public static Map<String, ColumnDefinition> getColumns(TableDefinition table, final boolean lowerCase) {
        
        Preconditions.checkNotNull(table, "TableDefinition cannot be null!");
        
        ImmutableMap<String, ColumnDefinition> result = Maps.uniqueIndex(table.getColumns(), new Function<ColumnDefinition, String>() {

            @Override
            public String apply(ColumnDefinition column) {
                return lowerCase ? column.getName().toLowerCase() : column.getName() ;
            }
            
        });
        log.debug("table columns found: {}", result.keySet());
        return result;
    }

    public static TableDefinition getTable(Database db, String schemaName, String tableName)
            throws DataAccessException, SQLException {

        SchemaDefinition schema = getSchema(db, schemaName);
        return getTable(db, schema, tableName);
    }

    public static TableDefinition getTable(Database db, SchemaDefinition schema, String tableName) {
        
        // As with columns, the true flag makes the table name match case-insensitive.
        return db.getTable(schema, tableName, true);
    }

    /**
     * The Liquibase database implementation is used only to learn the changelog lock table's name.
     * Duplicate table names make uniqueIndex throw. The result is copied into a LinkedHashMap, so
     * callers get a map they can change, still in the order the tables were read.
     */
    public static Map<String, TableDefinition> getTables(Database db, SchemaDefinition schema) 
            throws DatabaseException, SQLException {

        final liquibase.database.Database database = LiquibaseHelper.findCorrectDatabaseImplementation(db.getConnection());

        Map<String, TableDefinition> result = Maps.newLinkedHashMap();
        result.putAll(Maps.uniqueIndex(
                        // the Liquibase changelog lock table is left out
                        Collections2.filter(db.getTables(schema), new Predicate<TableDefinition>() {

                            @Override
                            public boolean apply(TableDefinition tableDefinition) {
                                return !tableDefinition.getName()
                                        .equalsIgnoreCase(database.getDatabaseChangeLogLockTableName());
                            }

                        }), new Function<TableDefinition, String>() {

                            @Override
                            public String apply(TableDefinition table) {
                                return table.getName();
                            }

                        }));
        return result;
    }

    /**
     * Must run before any table lookup on db, because it is what configures the schema to read. A
     * null name is replaced by the connection's current schema first.
     */
    public static SchemaDefinition getSchema(Database db, String schemaName) throws DataAccessException, SQLException {

        if (schemaName == null) {
            schemaName = getCurrentSchema(db.getConnection());
        }

        List<Schema> schemata = new ArrayList<Schema>();

        Schema schema = new Schema();
        schema.setInputSchema(schemaName);
        schemata.add(schema);

        db.setConfiguredSchemata(schemata);
        return db.getSchema(schemaName);
    }

    /**
     * Detects the dialect from metadata, so an unknown database product throws
     * IllegalStateException before any query runs.
     */
    public static String getCurrentSchema(Connection conn) throws SQLException {

        SQLDialect dialect = AutoDSL.chooseDialectForConnection(conn);
        return getCurrentSchema(conn, dialect);
    }

    public static String getCurrentSchema(DSLContext context) throws DataAccessException, SQLException {
       // The connection is given back to the provider, so a pooled one is not held.
       ConnectionProvider provider = context.configuration().connectionProvider();
       Connection conn = provider.acquire();
       try {
           // Uses the dialect already configured on the context instead of detecting one again.
           return getCurrentSchema(conn, context.configuration().dialect());
       } finally {
           provider.release(conn);
       }
    }

    /**
     * MySQL and H2 ask schema() and PostgreSQL current_schema(); each query has no FROM clause and
     * so yields exactly one row, which fetchOne reads.
     */
    private static String getCurrentSchema(Connection conn, SQLDialect dialect) throws SQLException {

        SelectSelectStep<Record1<String>> query = null;

        if (SQLDialect.MYSQL.equals(dialect) || SQLDialect.H2.equals(dialect)) {
            query = AutoDSL.using(conn, dialect).select(DSL.field("schema()", String.class));

        } else if (SQLDialect.POSTGRES.equals(dialect)) {
            query = AutoDSL.using(conn, dialect).select(DSL.field("current_schema()", String.class));

        } else {
            // other databases: the current user names the schema
            query = AutoDSL.using(conn, dialect).select(DSL.currentUser());
        }
        // Only the fetch is timed; the stopwatch's elapsed time is logged with the rendered query
        // at debug level.
        Stopwatch timer = Stopwatch.createStarted();
        String schemaName = query.fetchOne().value1();
        log.debug("schema query: {}: {}", query.toString(), timer);
        return schemaName;
    }

}
