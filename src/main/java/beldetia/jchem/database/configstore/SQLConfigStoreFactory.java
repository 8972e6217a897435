/*
 * Creates or repairs a database table that holds scoped key/value configuration entries, and hands
 * out stores over it. The constructor borrows one connection from the DataSource and runs
 * syncSchema under a database lock. syncSchema makes sure the table has the four entry columns and
 * a unique index on key plus scope. The constructor then optionally seeds entries from Properties
 * objects and closes the connection. The resulting SQLConfigStoreSchema is kept and shared by
 * every store that getConfigStore creates later, and those stores use the DataSource itself, not
 * the sync connection.
 */
package beldetia.jchem.database.configstore;

import beldetia.jchem.database.jooq.AutoDSL;
import beldetia.jchem.database.jooq.JooqMetaHelper;
import beldetia.jchem.database.liquibase.LiquibaseDataTypeHelper;
import beldetia.jchem.database.liquibase.LiquibaseHelper;
import beldetia.jchem.ws2base.configstore.CachingConfigStore;
import beldetia.jchem.ws2base.configstore.ConfigStoreFactory;
import beldetia.jchem.ws2common.configstore.ConfigStore;
import beldetia.jchem.ws2common.dto.DbTableInfo;
import beldetia.jchem.ws2common.util.ConversionUtils;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.sql.DataSource;

import liquibase.change.AddColumnConfig;
import liquibase.change.ColumnConfig;
import liquibase.change.core.CreateIndexChange;
import liquibase.change.core.DropIndexChange;
import liquibase.database.Database;

import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.Result;
import org.jooq.Table;
import org.jooq.impl.DSL;
import org.jooq.util.ColumnDefinition;
import org.jooq.util.SchemaDefinition;
import org.jooq.util.TableDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLConfigStoreFactory implements ConfigStoreFactory {
    
    private static final Logger LOG = LoggerFactory.getLogger(SQLConfigStoreFactory.class);
    
    /**
     * Resolved once in the constructor; every SQLConfigStore built here takes its table and column
     * references from it.
     */
    private final SQLConfigStoreSchema schema;
    private final DataSource ds;
    
    /**
     * Same as the varargs constructor, with no initial entries to write.
     */
    public SQLConfigStoreFactory(DataSource ds, String schemaName, String tableName) throws Exception {
        this(ds, schemaName, tableName, new Properties[0]);
    }

    public SQLConfigStoreFactory(DataSource ds, String schemaName, String tableName, Properties... initProps) throws Exception {
        this.ds = ds;
        DbTableInfo dbTable = new DbTableInfo(Preconditions.checkNotNull(tableName, "TableName must be provided for SQLConfigStoreFactory!"));
        // When the DbTableInfo built from tableName already carries a schema of its own, that
        // schema is kept and schemaName only triggers a warning; otherwise schemaName is applied.
        if (schemaName != null) {
            if (dbTable.getDbSchemaName() != null) {
                LOG.warn("SQLConfigStoreFactory table overrides the default schema: {}!", tableName);
            } else {
                dbTable.setDbSchemaName(schemaName);
            }
        }
        
        Connection conn = ds.getConnection();
        try {
            Stopwatch timer = Stopwatch.createStarted();
            this.schema = syncSchema(conn, dbTable);
            LOG.debug("{} configstore schema sync: {}", dbTable, timer);
            
            // Each Properties object seeds one scope. Its "scope" property picks the scope and is
            // removed from the caller's object, so it is not stored as an entry. All remaining
            // names, defaults included, are written in one putAll. A Properties without "scope"
            // passes a null scope on.
            if (initProps != null) {
                for (Properties init : initProps) {
                    String scope = init.getProperty("scope");
                    init.remove("scope");
                    ConfigStore store = new SQLConfigStore(schema, this.ds, scope);
                    // The TreeMap keeps the entries sorted by name before they are written.
                    Map<String, String> props = new TreeMap<>();
                    for (String propName : init.stringPropertyNames()) {
                        props.put(propName, init.getProperty(propName));
                    }
                    store.putAll(props);
                }
            }
        } finally {
            // Close failures are swallowed so they cannot replace an exception thrown by the sync
            // or the seeding.
            try {
                conn.close();
            } catch (Exception e) {
                // NOP
            }
        }
    }
    
    /**
     * Runs on the constructor's connection and holds this instance's monitor. The table check, any
     * drop or create, and the index check all happen while the lock from LiquibaseHelper.dbLock is
     * held, and that lock is released in finally even when a step fails.
     */
    private synchronized SQLConfigStoreSchema syncSchema(Connection conn, DbTableInfo dbTable) throws Exception {
        LOG.info("syncTable SQLConfigStore({})", System.identityHashCode(this));
        Database database = LiquibaseHelper.findCorrectDatabaseImplementation(conn);
        org.jooq.util.Database db = AutoDSL.getDatabaseForConnection(conn);
        SchemaDefinition schemaDef = JooqMetaHelper.getSchema(db, dbTable.getDbSchemaName());
        // Later Liquibase changes and the index metadata lookup below read this default schema, so
        // it must be set before they run.
        database.setDefaultSchemaName(schemaDef.getName());
        
        // The four expected columns, with SQL types chosen for this database; key and scope are
        // VARCHAR of length 200.
        AddColumnConfig key      = LiquibaseHelper.createColumn("ENTRY_KEY",       LiquibaseDataTypeHelper.getSQLType(database, Types.VARCHAR,   200));
        AddColumnConfig value    = LiquibaseHelper.createColumn("ENTRY_VALUE",     LiquibaseDataTypeHelper.getSQLType(database, Types.CLOB));
        AddColumnConfig scope    = LiquibaseHelper.createColumn("ENTRY_SCOPE",     LiquibaseDataTypeHelper.getSQLType(database, Types.VARCHAR,   200));
        AddColumnConfig modified = LiquibaseHelper.createColumn("ENTRY_MODIFIED",  LiquibaseDataTypeHelper.getSQLType(database, Types.TIMESTAMP));
        
        LiquibaseHelper.DbLock dbLock = LiquibaseHelper.dbLock(database);
        dbLock.lock();
        try {
            TableDefinition jooqTable = JooqMetaHelper.getTable(db, schemaDef, dbTable.getDbTableName());
            
            if (jooqTable != null) {
                Map<String, ColumnDefinition> jooqFields = JooqMetaHelper.getColumns(jooqTable, true);
                // Compares lower-cased column names with the map's keys. If any one of the four
                // columns is missing, the whole table is dropped along with any entries in it, and
                // then recreated below.
                if (!jooqFields.containsKey(key.getName().toLowerCase()) 
                        || !jooqFields.containsKey(value.getName().toLowerCase())
                        || !jooqFields.containsKey(modified.getName().toLowerCase()) 
                        || !jooqFields.containsKey(scope.getName().toLowerCase())) {
                    LiquibaseHelper.dropTable(database, jooqTable.getSchema().getName(), jooqTable.getName(), true);
                    LOG.info("invalid table '{}' was dropped successfully", jooqTable);
                    jooqTable = null;
                }
            }
            
            if (jooqTable == null) {
                List<ColumnConfig> columns = Lists.newArrayList(key, value, scope, modified);
                LiquibaseHelper.createTable(database, schemaDef.getName(), dbTable.getDbTableName(), columns);

                // The metadata read before creation does not include the new table, so the
                // jOOQ-meta view is rebuilt from the connection before the table is looked up
                // again.
                db = AutoDSL.getDatabaseForConnection(conn);
                schemaDef = JooqMetaHelper.getSchema(db, dbTable.getDbSchemaName());
                jooqTable = JooqMetaHelper.getTable(db, schemaDef, dbTable.getDbTableName());
                Preconditions.checkState(jooqTable != null, "Cannot find table by name: %s!", dbTable.getDbTableName());
                LOG.info("table '{}' was created successfully", jooqTable);
            }
            
            // Uses the table name as the database reports it, so later queries match its case.
            Table<Record> finalTable = DSL.tableByName(schemaDef.getName(), jooqTable.getName());
            Field<String> keyField      = JooqMetaHelper.getField(jooqTable, key.getName(), String.class);
            Field<String> valueField    = JooqMetaHelper.getField(jooqTable, value.getName(), String.class);
            Field<Timestamp> modifiedField = JooqMetaHelper.getField(jooqTable, modified.getName(), Timestamp.class);
            Field<String> scopeField    = JooqMetaHelper.getField(jooqTable, scope.getName(), String.class);
            
            DSLContext context = AutoDSL.using(conn);
            // JDBC index metadata returns one row per column of each index on the table, not one
            // row per index.
            Result<Record> result = context.fetch(conn.getMetaData().getIndexInfo(database.getDefaultCatalogName(), database.getDefaultSchemaName(), jooqTable.getName(), false, false));
            // Example: a table named config gives the index name CONFIG_IDX, and the match below
            // ignores case.
            String indexName = jooqTable.getName().toUpperCase() + "_IDX";
            String existingIndexName = null;
            boolean containsKey = false, containsScope = false;
            for (Record rec : result) {
                // Keys are upper-cased so that the INDEX_NAME and COLUMN_NAME lookups work
                // whatever case the driver uses for its result labels.
                Map<String, Object> recordMap = ConversionUtils.convertKeys(rec.intoMap(), o -> o.toUpperCase());
                String indexNamefromDb = (String) recordMap.get("INDEX_NAME");
                if (indexName.equalsIgnoreCase(indexNamefromDb)) {
                    existingIndexName = indexNamefromDb;
                    String columnName = (String) recordMap.get("COLUMN_NAME");
                    if (columnName != null) {
                        if (columnName.equalsIgnoreCase(keyField.getName())) containsKey = true;
                        if (columnName.equalsIgnoreCase(scopeField.getName())) containsScope = true;
                    }
                }
            }
            // An index with the expected name that lacks the key column or the scope column is
            // dropped and rebuilt; one that has both is left as it is.
            if (existingIndexName != null && (!containsKey || !containsScope)) {
                DropIndexChange dropIndex = new DropIndexChange();
                dropIndex.setTableName(jooqTable.getName());
                dropIndex.setIndexName(existingIndexName);
                LiquibaseHelper.executeStatements(database, dropIndex);
                existingIndexName = null;
            }
            if (existingIndexName == null) {
                CreateIndexChange index = new CreateIndexChange();
                index.setSchemaName(schemaDef.getName());
                index.setIndexName(indexName);
                index.setTableName(jooqTable.getName());
                // Unique on key plus scope, so the same key can appear once per scope.
                index.setColumns(Lists.newArrayList(key, scope));
                index.setUnique(true);
                LiquibaseHelper.executeStatements(database, index);
                LOG.info("index '{}' was created successfully", index.getIndexName());
            }

            return new SQLConfigStoreSchema(finalTable, keyField, valueField, modifiedField, scopeField);
        } finally {
            dbLock.releaseLock();
        }
    }
    
    /**
     * Each call wraps a new SQLConfigStore in a new CachingConfigStore, so stores from separate
     * calls share no cache, even for the same scope.
     */
    @Override
    public ConfigStore getConfigStore(String scope) {
        return new CachingConfigStore(new SQLConfigStore(schema, ds, scope));
    }

}
