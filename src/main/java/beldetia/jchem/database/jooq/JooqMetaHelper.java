/*
 * Looks up tables, columns, sequences and schemata through a jOOQ-meta Database. A table lookup
 * first resolves the schema by name, falling back to a query for the connection's current schema.
 * On Oracle it then replaces a synonym with the table it names before asking the database for the
 * table case-insensitively. Resolving a schema replaces the Database's configured schemata with
 * that single schema, and the setting stays on the Database for later calls. Result maps are keyed
 * by definition name.
 */
package beldetia.jchem.database.jooq;

import beldetia.jchem.database.liquibase.LiquibaseHelper;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import liquibase.exception.DatabaseException;

import org.jooq.ConnectionProvider;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.Record1;
import org.jooq.Result;
import org.jooq.SQLDialect;
import org.jooq.SelectSelectStep;
import org.jooq.exception.DataAccessException;
import org.jooq.impl.DSL;
import org.jooq.util.ColumnDefinition;
import org.jooq.util.Database;
import org.jooq.util.Definition;
import org.jooq.util.SchemaDefinition;
import org.jooq.util.SequenceDefinition;
import org.jooq.util.TableDefinition;
import org.jooq.util.jaxb.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JooqMetaHelper {

    private static final Logger LOG = LoggerFactory.getLogger(JooqMetaHelper.class);

    public static ColumnDefinition getColumn(Database db, String schemaName, String tableName, String columnName)
        throws DataAccessException, SQLException {
        TableDefinition table = getTable(db, schemaName, tableName);
        return getColumn(table, columnName);
    }

    /**
     * Matching ignores case, so ID and id find the same column.
     */
    public static ColumnDefinition getColumn(TableDefinition table, String columnName) {
        return table.getColumn(columnName, true);
    }

    public static <T> Field<T> getField(TableDefinition table, String columnName, Class<T> type) {
        // The column's stored name, not the requested one, is passed to DSL.field as plain SQL
        // text. It is therefore rendered verbatim, without quoting or a table qualifier.
        return DSL.field(getColumn(table, columnName).getName(), type);
    }

    public static Map<String, ColumnDefinition> getColumns(Database db, String schemaName, String tableName)
        throws DataAccessException, SQLException {
        TableDefinition table = getTable(db, schemaName, tableName);
        return getColumns(table, false);
    }

    /**
     * Keys are either the names as stored or lower-cased. uniqueIndex rejects duplicate keys with
     * IllegalArgumentException, so with lowerCase set, two columns such as Id and ID make the call
     * fail.
     */
    public static Map<String, ColumnDefinition> getColumns(TableDefinition table, boolean lowerCase) {
        Preconditions.checkNotNull(table, "TableDefinition cannot be null!");
        ImmutableMap<String, ColumnDefinition> result = Maps.uniqueIndex(table.getColumns(),
            (column) -> lowerCase ? column.getName().toLowerCase() : column.getName());
        LOG.debug("table columns found: {}", result.keySet());
        return result;
    }

    public static TableDefinition getTable(Database db, String schemaName, String tableName)
        throws DataAccessException, SQLException {
        SchemaDefinition schema = getSchema(db, schemaName);
        return getTable(db, schema, tableName);
    }

    public static TableDefinition getTable(Database db, SchemaDefinition schema, String tableName) {
        // ignoreCase is true, so the resolved name may differ in case from the stored one.
        return db.getTable(schema, getOriginalTableNameForSynonym(db, tableName), true);
    }

    private static String getOriginalTableNameForSynonym(Database db, String synonym) {
        // Only the exact ORACLE dialect is checked. The whole SYN view is fetched on every lookup
        // and scanned for the first synonym matching case-insensitively, whose TABLE_NAME is
        // returned. Any other dialect, or no match, keeps the given name.
        if (db.getDialect().equals(SQLDialect.ORACLE)) {
            Result<Record> synonyms = AutoDSL.using(db).fetch("SELECT * FROM SYN");
            for (Record rec : synonyms) {
                if (synonym.equalsIgnoreCase(rec.getValue("SYNONYM_NAME", String.class))) {
                    return rec.getValue("TABLE_NAME", String.class);
                }
            }
        }
        return synonym;
    }

    public static Map<String, TableDefinition> getTables(Database db, SchemaDefinition schema)
        throws DatabaseException, SQLException {
        // Used only to get the name of Liquibase's changelog lock table, which is left out of the
        // result regardless of case.
        liquibase.database.Database database = LiquibaseHelper.findCorrectDatabaseImplementation(db.getConnection());

        Map<String, TableDefinition> result = Maps.newLinkedHashMap();
        // Keys are the names as stored, and a duplicate name makes uniqueIndex throw. Copying into
        // a LinkedHashMap gives callers a modifiable map in the order the database returned.
        result.putAll(Maps.uniqueIndex(Collections2.filter(db.getTables(schema),
                (tableDefinition) -> !tableDefinition.getName().equalsIgnoreCase(
                    database.getDatabaseChangeLogLockTableName())),
            Definition::getName));
        return result;
    }

    public static Map<String, SequenceDefinition> getSequences(Database db, SchemaDefinition schema)
        throws DatabaseException, SQLException {
        Map<String, SequenceDefinition> result = Maps.newLinkedHashMap();
        result.putAll(Maps.uniqueIndex(db.getSequences(schema),
            Definition::getName));
        return result;
    }

    public static SchemaDefinition getSchema(Database db, String schemaName)
        throws DataAccessException, SQLException {

        // A null name means the connection's current schema, found by a dialect-specific query.
        if (schemaName == null) {
            schemaName = getCurrentSchema(db.getConnection(), db.getDialect());
        }

        List<Schema> schemata = Lists.newArrayList();
        Schema schema = new Schema();
        schema.setInputSchema(schemaName);
        schemata.add(schema);
        // Replaces any schemata configured earlier on db with just this one before asking for its
        // definition.
        db.setConfiguredSchemata(schemata);
        return db.getSchema(schemaName);
    }

    public static String getCurrentSchema(DSLContext context) throws DataAccessException, SQLException {
        // The connection taken from the provider is given back, so a pooled one is not held.
        ConnectionProvider provider = context.configuration().connectionProvider();
        Connection conn = provider.acquire();
        try {
            return getCurrentSchema(conn, context.configuration().dialect());
        } finally {
            provider.release(conn);
        }
    }

    private static String getCurrentSchema(Connection conn, SQLDialect dialect) throws SQLException {
        SelectSelectStep<Record1<String>> query = null;
        // MYSQL, H2 and POSTGRES are compared exactly, while SQL Server is matched by family, so
        // any SQL Server version dialect takes the schema_name() branch.
        if (SQLDialect.MYSQL.equals(dialect) || SQLDialect.H2.equals(dialect)) {
            query = AutoDSL.using(conn, dialect).select(DSL.field("schema()", String.class));
        } else if (SQLDialect.POSTGRES.equals(dialect)) {
            query = AutoDSL.using(conn, dialect).select(DSL.field("current_schema()", String.class));
        } else if (SQLDialect.SQLSERVER.equals(dialect.family())) {
            query = AutoDSL.using(conn, dialect).select(DSL.field("schema_name()", String.class));
        } else {
            // Every other dialect, Oracle included, falls back to the current user as the schema
            // name.
            query = AutoDSL.using(conn, dialect).select(DSL.currentUser());
        }
        Stopwatch timer = Stopwatch.createStarted();
        // The query returns a single value. The elapsed time is logged with the query text at
        // debug level.
        String schemaName = query.fetchOne().value1();
        LOG.debug("schema query: {}: {}", query.toString(), timer);
        return schemaName;
    }
}
