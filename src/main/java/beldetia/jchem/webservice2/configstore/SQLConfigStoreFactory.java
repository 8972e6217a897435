/*
 * Stores string key-value pairs in one SQL table, split by a scope column, and hands out per-scope
 * ConfigStore views over it. The factory constructor first brings the table and its unique (key,
 * scope) index into the expected shape under a Liquibase lock. It then resolves the table and
 * column handles that every store builds its queries from, and only after that seeds any initial
 * properties. Each SQLConfigStore is an inner class that shares those handles, takes a fresh
 * connection for each public call, limits every statement to its own scope, and closes the
 * connection before returning. Writes that depend on current values run in a manual transaction:
 * the affected rows are read with SELECT ... FOR UPDATE, the change is chosen by comparing old and
 * new values, and the connection is committed once.
 */
package beldetia.jchem.webservice2.configstore;

import beldetia.jchem.database.liquibase.LiquibaseHelper;
import beldetia.jchem.webservice2.util.AutoDSL;
import beldetia.jchem.webservice2.util.JooqLiquibaseColumn;
import beldetia.jchem.webservice2.util.JooqMetaHelper;
import beldetia.jchem.ws2base.configstore.AbstractConfigStore;
import beldetia.jchem.ws2base.configstore.CachingConfigStore;
import beldetia.jchem.ws2base.configstore.ConfigStoreFactory;
import beldetia.jchem.ws2common.configstore.ConfigStore;
import beldetia.jchem.ws2common.util.ConversionUtils;

import com.beldetia.connect.common.util.ExceptionHandler;
import com.google.common.base.Function;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.sql.DataSource;

import liquibase.change.AddColumnConfig;
import liquibase.change.ColumnConfig;
import liquibase.change.core.CreateIndexChange;
import liquibase.change.core.DropIndexChange;
import liquibase.database.Database;
import liquibase.exception.LockException;
import liquibase.lockservice.LockService;
import liquibase.lockservice.LockServiceFactory;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Delete;
import org.jooq.Field;
import org.jooq.Query;
import org.jooq.Record;
import org.jooq.Record1;
import org.jooq.Record3;
import org.jooq.Result;
import org.jooq.SelectConditionStep;
import org.jooq.Table;
import org.jooq.conf.ParamType;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;
import org.jooq.util.ColumnDefinition;
import org.jooq.util.SchemaDefinition;
import org.jooq.util.TableDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLConfigStoreFactory implements ConfigStoreFactory {

    private static final Logger log = LoggerFactory.getLogger(SQLConfigStoreFactory.class);

    /**
     * Pool that the constructor, the schema sync and every store created here draw connections
     * from.
     */
    private DataSource ds;

    /**
     * First built from the configured name, then replaced in syncSchema by the table as the
     * database reports it, so later queries use the stored spelling and case.
     */
    private Table<Record> TABLE;

    /**
     * Column handles stay null until syncSchema has run; each is bound to the column name exactly
     * as the database metadata reports it, so that quoted identifiers match.
     */
    private Field<String> KEY;

    private Field<String> VALUE;

    private Field<Timestamp> MODIFIED;

    private Field<String> SCOPE;

    /**
     * Same as the varargs constructor with no initial properties, so only the schema sync runs.
     */
    public SQLConfigStoreFactory(DataSource ds, String tableName) throws Exception {
        this(ds, tableName, new Properties[0]);
    }

    /**
     * Fully initialises the factory, so a store obtained afterwards can query at once; a failure
     * during schema sync or seeding propagates out of the constructor.
     */
    public SQLConfigStoreFactory(DataSource ds, String tableName, Properties... initProps) throws Exception {
        this.ds = ds;
        if (tableName != null) {
            // A dotted name becomes a qualified name, e.g. "app.cfg" splits into the parts "app"
            // and "cfg"; syncSchema later uses only the last part through getName.
            TABLE = DSL.tableByName(tableName.split("\\."));
        }

        // This connection serves the schema sync only; the seeding stores below open their own
        // connections from the same pool.
        Connection conn = ds.getConnection();
        try {
            Stopwatch timer = Stopwatch.createStarted();
            // Has to run before any store is built, because the KEY, VALUE, MODIFIED and SCOPE
            // handles the stores query with are assigned here.
            syncSchema(conn);
            log.debug("{} configstore schema sync: {}", TABLE, timer);
            if (initProps != null) {
                for (Properties init : initProps) {
                    // Each Properties object seeds one scope: its "scope" entry picks the scope
                    // and is removed from the caller's object so it is not stored as a key. A
                    // missing entry gives null, which targets rows whose scope is NULL.
                    String scope = init.getProperty("scope");
                    init.remove("scope");
                    // Written through the store directly, without the caching wrapper that
                    // getConfigStore adds.
                    ConfigStore store = new SQLConfigStore(ds, scope);
                    // TreeMap hands the entries to putAll sorted by key, e.g. "a.x" before "b.y".
                    Map<String, String> props = new TreeMap<String, String>();
                    for (String propName : init.stringPropertyNames()) {
                        props.put(propName, init.getProperty(propName));
                    }
                    store.putAll(props);
                }
            }
        } finally {
            try {
                conn.close();
            } catch (Exception ignored) {
            }
        }
    }


    /**
     * Validates or rebuilds the table, binds the column handles, and makes sure the unique index
     * over key and scope exists. All of this happens inside the Liquibase lock, so that concurrent
     * starters against the same database do not race on DDL.
     */
    private synchronized void syncSchema(Connection conn) throws Exception {
        log.info("syncTable SQLConfigStore({})", System.identityHashCode(this));
        // Two views of the same connection are needed: Liquibase's Database drives the DDL and the
        // lock, and jOOQ's metadata model is used to inspect existing tables and columns.
        Database database = LiquibaseHelper.findCorrectDatabaseImplementation(conn);
        org.jooq.util.Database db = AutoDSL.getDatabaseForConnection(conn);
        SchemaDefinition schemaDef = JooqMetaHelper.getSchema(db, null);

        // Key and scope are VARCHAR(200), which together also bounds the width of the unique
        // index. The value is a CLOB, so large entries fit.
        AddColumnConfig key = LiquibaseHelper.createColumn("ENTRY_KEY", JooqLiquibaseColumn.getSQLType(database, Types.VARCHAR, 200));
        AddColumnConfig value = LiquibaseHelper.createColumn("ENTRY_VALUE", JooqLiquibaseColumn.getSQLType(database, Types.CLOB));
        AddColumnConfig scope = LiquibaseHelper.createColumn("ENTRY_SCOPE", JooqLiquibaseColumn.getSQLType(database, Types.VARCHAR, 200));
        AddColumnConfig modified = LiquibaseHelper.createColumn("ENTRY_MODIFIED", JooqLiquibaseColumn.getSQLType(database, Types.TIMESTAMP));

        LockService lockService = LockServiceFactory.getInstance().getLockService(database);
        // Blocks until the database-wide Liquibase lock is acquired; it is released in the finally
        // block below, even when a step fails.
        lockService.waitForLock();
        try {
            TableDefinition jooqTable = JooqMetaHelper.getTable(db, schemaDef, TABLE.getName());
            if (jooqTable != null) {
                Map<String, ColumnDefinition> jooqFields = JooqMetaHelper.getColumns(jooqTable, true);
                // The columns map is probed with lower-cased names. If any one of the four columns
                // is absent, the existing table counts as unusable.
                if (!(jooqFields.containsKey(key.getName().toLowerCase())
                        && jooqFields.containsKey(value.getName().toLowerCase())
                        && jooqFields.containsKey(modified.getName().toLowerCase())
                        && jooqFields.containsKey(scope.getName().toLowerCase())
                )) {
                    // Dropping discards every row in the table, in all scopes, before it is
                    // recreated with the expected columns.
                    LiquibaseHelper.dropTable(database, null, jooqTable.getName(), true);
                    log.info("invalid table '{}' was dropped successfully", jooqTable);
                    jooqTable = null;
                }
            }
            if (jooqTable == null) {
                List<ColumnConfig> columns = Lists.newArrayList(key, value, scope, modified);
                LiquibaseHelper.createTable(database, null, TABLE.getName(), columns);
                // The jOOQ metadata is loaded again after CREATE TABLE; the earlier snapshot was
                // taken before the table existed and would not contain it.
                db = AutoDSL.getDatabaseForConnection(conn);
                jooqTable = JooqMetaHelper.getTable(db, (String)null, TABLE.getName());
                log.info("table '{}' was created successfully", jooqTable);
            }
            // From here on TABLE and the four fields are shared by every SQLConfigStore, since all
            // of them read these through the enclosing instance.
            TABLE = jooqTable.getTable();
            KEY = DSL.field(JooqMetaHelper.getColumn(jooqTable, key.getName()).getName(), String.class);
            VALUE = DSL.field(JooqMetaHelper.getColumn(jooqTable, value.getName()).getName(), String.class);
            MODIFIED = DSL.field(JooqMetaHelper.getColumn(jooqTable, modified.getName()).getName(), Timestamp.class);
            SCOPE = DSL.field(JooqMetaHelper.getColumn(jooqTable, scope.getName()).getName(), String.class);

            DSLContext context = AutoDSL.using(conn);
            // Reads the JDBC index metadata for this table, non-unique indexes included
            // (unique=false), and wraps the ResultSet as a jOOQ Result for uniform access.
            Result<Record> result = context.fetch(conn.getMetaData().getIndexInfo(database.getDefaultCatalogName(), database.getDefaultSchemaName(), jooqTable.getName(), false, false));
            // Expected index name, e.g. table "cfg" gives "CFG_IDX"; names from the database are
            // compared ignoring case.
            String indexName = jooqTable.getName().toUpperCase() + "_IDX";
            String existingIndexName = null;
            boolean containsKey = false;
            boolean containsScope = false;
            for (Record rec : result) {
                // Result column labels are upper-cased because drivers differ in the case they
                // report metadata labels in, so "INDEX_NAME" and "COLUMN_NAME" can be looked up
                // reliably.
                Map<String, Object> recordMap = ConversionUtils.convertKeys(rec.intoMap(), new Function<String, String>() {
                    @Override
                    public String apply(String source) {
                        return source.toUpperCase();
                    }
                });
                String indexNamefromDb = (String) recordMap.get("INDEX_NAME");
                // Each metadata row describes one column of one index, so both flags can only
                // become true across the rows of the matching index.
                if (indexName.equalsIgnoreCase(indexNamefromDb)) {
                    existingIndexName = indexNamefromDb;
                    String columnName = (String) recordMap.get("COLUMN_NAME");
                    if (columnName != null) {
                        if (columnName.equalsIgnoreCase(KEY.getName())) {
                            containsKey = true;
                        }
                        if (columnName.equalsIgnoreCase(SCOPE.getName())) {
                            containsScope = true;
                        }
                    }
                }
            }
            // An index with the expected name that does not cover both key and scope is dropped,
            // so it can be recreated with the right shape just below.
            if (existingIndexName != null && (!containsKey || !containsScope)) {
                DropIndexChange dropIndex = new DropIndexChange();
                dropIndex.setTableName(jooqTable.getName());
                dropIndex.setIndexName(existingIndexName);
                LiquibaseHelper.executeStatements(database, dropIndex);
                existingIndexName = null;
            }
            if (existingIndexName == null) {
                CreateIndexChange index = new CreateIndexChange();
                index.setIndexName(indexName);
                index.setTableName(jooqTable.getName());
                index.setColumns(Lists.newArrayList(key, scope));
                // The unique constraint on (key, scope) backs the single-row reads and writes that
                // the stores issue per key and scope.
                index.setUnique(true);
                LiquibaseHelper.executeStatements(database, index);
                log.info("index '{}' was created successfully", index);
            }
        } finally {
            // A failed release is only logged, so it neither hides an earlier exception nor turns
            // a successful sync into a failure.
            try {
                lockService.releaseLock();
            } catch (LockException e) {
                log.error("Could not release lock", e);
            }
        }
    }

    /**
     * Every call returns a new store, each wrapped in CachingConfigStore over a new SQLConfigStore
     * for the given scope.
     */
    public ConfigStore getConfigStore(String scope) throws Exception {
        return new CachingConfigStore(new SQLConfigStore(ds, scope));
    }

    /**
     * Lets the shared batch update routine fetch and lock its current values inside the
     * transaction it opens, whether they are selected by a key set or by a prefix.
     */
    private interface OldValuesProvider {

        Map<String, String> getOldValues(DSLContext context);

    }


    /**
     * Scoped view over the shared table. It holds no data of its own, so each read goes to the
     * database.
     */
    private class SQLConfigStore extends AbstractConfigStore {

        private DataSource ds;

        /**
         * A null scope needs IS NULL, because a SQL comparison with NULL never matches any row.
         */
        private Condition getConfigCondition() {
            String currentScope = getCurrentScope();
            return currentScope == null ? SQLConfigStoreFactory.this.SCOPE.isNull() : SQLConfigStoreFactory.this.SCOPE.eq(currentScope);
        }

        // Sentinel for a missing row, compared by identity to tell it apart from a stored value
        private static final String MISSING = "missing";

        /**
         * Delegates with no initial properties.
         */
        public SQLConfigStore(DataSource ds, String scope) throws Exception {
            this(ds, scope, new Properties[0]);
        }

        /**
         * The initProps argument is not read here; only the scope and the data source are kept.
         */
        public SQLConfigStore(DataSource ds, String scope, Properties... initProps) throws Exception {
            super(scope);
            this.ds = ds;
        }

        private DSLContext create(Connection conn) {
            return AutoDSL.using(conn);
        }

        /**
         * fetchAny returns one matching row or null. The unique (key, scope) index allows at most
         * one row, except where a database lets NULL scopes repeat.
         */
        private Record3<String, String, Timestamp> getRecord(String key, DSLContext context) {
            Record3<String, String, Timestamp> result = getRecordQuery(key, context).fetchAny();
            log.trace("getRecord\n{}", result);
            return result;
        }

        /**
         * FOR UPDATE holds a row lock until the surrounding transaction ends, so it only has
         * effect where the caller has turned off auto-commit.
         */
        private Record3<String, String, Timestamp> getRecordForUpdate(String key, DSLContext context) {
            Record3<String, String, Timestamp> result = getRecordQuery(key, context).forUpdate().fetchAny();
            log.trace("getRecordForUpdate\n{}", result);
            return result;
        }

        private SelectConditionStep<Record3<String, String, Timestamp>> getRecordQuery(String key, DSLContext context) {
            return context.select(SQLConfigStoreFactory.this.KEY, SQLConfigStoreFactory.this.VALUE, SQLConfigStoreFactory.this.MODIFIED)
                    .from(SQLConfigStoreFactory.this.TABLE)
                    .where(SQLConfigStoreFactory.this.KEY.eq(key), getConfigCondition());
        }

        /**
         * Either filter may be null or empty, in which case it is left out of the WHERE clause.
         */
        private Result<Record3<String, String, Timestamp>> getRecords(DSLContext context, Collection<String> keySet, Collection<String> keyPrefixes) {
            Result<Record3<String, String, Timestamp>> result = getRecordsQuery(context, keySet, keyPrefixes).fetch();
            log.trace("getRecords\n{}", result);
            return result;
        }

        /**
         * The single prefix is wrapped in a set; a null or empty prefix adds no condition.
         */
        private Result<Record3<String, String, Timestamp>> getRecordsForUpdate(DSLContext context, Collection<String> keySet, String keyPrefix) {
            Result<Record3<String, String, Timestamp>> result = getRecordsQuery(context, keySet, Sets.newHashSet(keyPrefix)).forUpdate().fetch();
            log.trace("getRecordsForUpdate\n{}", result);
            return result;
        }

        /**
         * Builds scope AND key IN (...) AND (prefix1 OR prefix2 ...). For example keys {a},
         * prefixes {x., y.} gives scope and key in (a) and (key starts with "x." or "y.").
         */
        private SelectConditionStep<Record3<String, String, Timestamp>> getRecordsQuery(DSLContext context, Collection<String> keySet, Collection<String> keyPrefixes) {
            Condition cond = getConfigCondition();
            if (keySet != null && !keySet.isEmpty()) {
                cond = cond.and(SQLConfigStoreFactory.this.KEY.in(keySet));
            }
            if (keyPrefixes != null && !keyPrefixes.isEmpty()) {
                Condition keyPrefixesCondition = null;
                for (String keyPrefix : keyPrefixes) {
                    // Null and empty prefixes are skipped. If all of them are skipped, no prefix
                    // condition is added, which widens the query to the keySet filter or to the
                    // whole scope.
                    if (keyPrefix != null && !"".equals(keyPrefix)) {
                        Condition keyPrefixCondition = SQLConfigStoreFactory.this.KEY.startsWith(keyPrefix);
                        if (keyPrefixesCondition == null) {
                            keyPrefixesCondition =  keyPrefixCondition;
                        } else {
                            keyPrefixesCondition = keyPrefixesCondition.or(keyPrefixCondition);
                        }
                    }
                }
                if (keyPrefixesCondition != null) {
                    cond = cond.and(keyPrefixesCondition);
                }
            }
            return context.select(SQLConfigStoreFactory.this.KEY, SQLConfigStoreFactory.this.VALUE, SQLConfigStoreFactory.this.MODIFIED)
                    .from(SQLConfigStoreFactory.this.TABLE)
                    .where(cond);
        }

        /**
         * Returns null both for an absent row and for a row whose value is NULL.
         */
        private String get(String key, DSLContext context) {
            Record rec = getRecord(key, context);
            return rec == null ? null : rec.getValue(SQLConfigStoreFactory.this.VALUE);
        }

        /**
         * Unlike get, this tells the two cases apart: an absent row yields the MISSING instance,
         * while a stored NULL yields null.
         */
        private String getForUpdate(String key, DSLContext context) {
            Record rec = getRecordForUpdate(key, context);
            return rec == null ? MISSING : rec.getValue(SQLConfigStoreFactory.this.VALUE);
        }

        /**
         * Plain read on its own connection with no explicit transaction. A non-String key fails
         * the cast and is rethrown through ExceptionHandler.asIllegalState like any database
         * error.
         */
        public String get(Object key) {
            try {
                Connection conn = ds.getConnection();
                try {
                    return get((String) key, create(conn));
                } finally {
                    try {
                        conn.close();
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception e) {
                throw ExceptionHandler.asIllegalState(e);
            }
        }

        /**
         * One DELETE with all keys in a single IN list, not split into chunks. Returns the number
         * of deleted rows.
         */
        private int deleteAll(Set<String> keySet, DSLContext context) {
            return context.delete(SQLConfigStoreFactory.this.TABLE)
                    .where(SQLConfigStoreFactory.this.KEY.in(keySet), getConfigCondition())
                    .execute();
        }

        /**
         * Deletes every row in the scope whose key starts with none of the prefixes. For example
         * prefixes {a., b.} delete "c.x" and keep "a.y" and "b.z". An empty set deletes the whole
         * scope.
         */
        private int retainAllPrefixes(Set<String> keyPrefixes, DSLContext context) {
            if (keyPrefixes.isEmpty()) {
                return removeAll(context);
            } else {
                Condition notStartsWith = null;
                for (String keyPrefix : keyPrefixes) {
                    // The negated prefix tests are joined with AND, so a row survives if it
                    // matches at least one prefix.
                    Condition current = SQLConfigStoreFactory.this.KEY.startsWith(keyPrefix).not();
                    if (notStartsWith == null) {
                        notStartsWith = current;
                    } else {
                        notStartsWith = notStartsWith.and(current);
                    }
                }
                Delete<Record> delete = context.delete(SQLConfigStoreFactory.this.TABLE)
                        .where(notStartsWith, getConfigCondition());
                int result = delete.execute();
                log.debug("{} entries removed", result);
                return result;
            }
        }

        /**
         * A null query is skipped and yields null, which signals "nothing to do" from
         * getInsertOrDeleteOrUpdate.
         */
        private Integer execute(Query q) {
            Integer result = null;
            if (q != null) {
                // When tracing is on, the SQL with inlined parameters is logged in finally, so it
                // is also logged when execution throws; the result then shows as null.
                if (log.isTraceEnabled()) {
                    try {
                        result = q.execute();
                    } finally {
                        log.trace("{} - {}", result, q.getSQL(ParamType.INLINED));
                    }
                } else {
                    result = q.execute();
                }
            }
            return result;
        }

        /**
         * Locks the row, deletes it and commits in one transaction. The returned old value cannot
         * change between the read and the delete.
         */
        public String remove(Object key) {
            try {
                Connection conn = ds.getConnection();
                try {
                    conn.setAutoCommit(false);
                    DSLContext context = create(conn);
                    // Read before the delete so the previous value can be returned. MISSING
                    // distinguishes "no row" from a stored NULL.
                    String oldValue = getForUpdate((String) key, context);
                    Query q = delete((String)key, context);
                    execute(q);
                    conn.commit();
                    // Identity comparison with the sentinel; an absent key reports null, like
                    // Map.remove.
                    return oldValue == MISSING ? null : oldValue;
                } finally {
                    try {
                        conn.close();
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception e) {
                throw ExceptionHandler.asIllegalState(e);
            }
        }

        /**
         * Uses the database clock, not the JVM's, so MODIFIED is consistent across application
         * nodes.
         */
        private Field<Timestamp> currentTimestamp() {
            return DSL.currentTimestamp();
        }

        /**
         * Writes the value as a CLOB bind and stamps MODIFIED. The scope column gets the current
         * scope, which may be null.
         */
        private Query insert(String key, String value, DSLContext context) {
            return context.insertInto(SQLConfigStoreFactory.this.TABLE)
                    .set(SQLConfigStoreFactory.this.KEY, key)
                    .set(SQLConfigStoreFactory.this.VALUE, DSL.val(value, SQLDataType.CLOB))
                    .set(SQLConfigStoreFactory.this.MODIFIED, currentTimestamp())
                    .set(SQLConfigStoreFactory.this.SCOPE, getCurrentScope());
        }

        /**
         * Rewrites the value and MODIFIED only on the row for this key in this scope.
         */
        private Query update(String key, String value, DSLContext context) {
            return context.update(SQLConfigStoreFactory.this.TABLE)
                    .set(SQLConfigStoreFactory.this.VALUE, DSL.val(value, SQLDataType.CLOB))
                    .set(SQLConfigStoreFactory.this.MODIFIED, currentTimestamp())
                    .where(SQLConfigStoreFactory.this.KEY.eq(key), getConfigCondition());
        }

        private Query delete(String key, DSLContext context) {
            return context.delete(SQLConfigStoreFactory.this.TABLE).where(SQLConfigStoreFactory.this.KEY.eq(key), getConfigCondition());
        }

        /**
         * Turns an old/new pair into at most one statement. Traces: old MISSING, new "x" gives
         * insert; new null gives delete, whatever the old value; old "a", new "b" gives update;
         * old "a", new "a" gives null, so nothing runs. A stored NULL with new "x" also gives
         * update, because old is null rather than MISSING.
         */
        private Query getInsertOrDeleteOrUpdate(String key, String newValue, String oldValue, DSLContext context) {
            if (oldValue == MISSING && newValue != null) {
                return insert(key, newValue, context);
            } else if (newValue == null) {
                return delete(key, context);
            } else if (!newValue.equals(oldValue)) {
                return update(key, newValue, context);
            }
            // Reached only when the new value equals the old one, so unchanged entries cost no
            // write and leave MODIFIED as it was.
            return null;
        }

        /**
         * The updater is passed null when no row exists. The caller gets back the previous value,
         * with null for an absent row.
         */
        public String update(String key, PeekingUpdater<String> updater) {
            try {
                Connection conn = ds.getConnection();
                try {
                    conn.setAutoCommit(false);
                    DSLContext context = create(conn);
                    // The row stays locked from this read until commit, so the updater decides on
                    // a value no one else can change meanwhile.
                    String oldValue = getForUpdate(key, context);
                    // The updater sees null for an absent row, while getInsertOrDeleteOrUpdate
                    // still receives MISSING so that it can choose insert over update.
                    Query q = getInsertOrDeleteOrUpdate(key, updater.update(oldValue == MISSING ? null : oldValue), oldValue, context);
                    execute(q);
                    conn.commit();
                    return oldValue == MISSING ? null : oldValue;
                } finally {
                    try {
                        conn.close();
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception e) {
                throw ExceptionHandler.asIllegalState(e);
            }
        }

        /**
         * Locks every row of the scope whose key begins with keyPrefix and passes them to the
         * batch updater. A null or empty prefix locks the whole scope.
         */
        public void updateAllForPrefix(final String keyPrefix, PeekingBatchUpdater<String> updater) {
            update(new OldValuesProvider() {
                @Override
                public Map<String, String> getOldValues(DSLContext context) {
                    return SQLConfigStore.this.getMapForUpdate(null, keyPrefix, context);
                }
            }, updater);
        }

        /**
         * An empty or null key set returns at once, without calling the updater or opening a
         * connection.
         */
        public void updateAll(final Set<String> keys, PeekingBatchUpdater<String> updater) {
            if (keys == null || keys.isEmpty()) {
                return;
            }
            update(new OldValuesProvider() {
                @Override
                public Map<String, String> getOldValues(DSLContext context) {
                    return SQLConfigStore.this.getMapForUpdate(keys, null, context);
                }
            }, updater);
        }

        /**
         * Shared batch path: fetch and lock the current values, let the updater compute changes,
         * apply one statement per returned entry, then commit once. Keys the updater leaves out of
         * its result are not touched.
         */
        private void update(OldValuesProvider oldValuesProvider, PeekingBatchUpdater<String> updater) {
            try {
                Connection conn = ds.getConnection();
                try {
                    conn.setAutoCommit(false);
                    DSLContext context = create(conn);
                    Map<String, String> oldValues = oldValuesProvider.getOldValues(context);
                    for (Map.Entry<? extends String, ? extends String> entry : updater.update(oldValues).entrySet()) {
                        // A key the updater adds that was not among the locked values is treated
                        // as MISSING, so a non-null value for it is inserted.
                        String oldValue = oldValues.containsKey(entry.getKey()) ? oldValues.get(entry.getKey()) : MISSING;
                        Query q = getInsertOrDeleteOrUpdate(entry.getKey(), entry.getValue(), oldValue, context);
                        execute(q);
                    }
                    // A single commit makes the whole batch visible together.
                    conn.commit();
                } finally {
                    try {
                        conn.close();
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception e) {
                throw ExceptionHandler.asIllegalState(e);
            }
        }

        /**
         * Deletes all rows of this scope only; other scopes are untouched.
         */
        public void clear() {
            try {
                Connection conn = ds.getConnection();
                try {
                    removeAll(create(conn));
                } finally {
                    try {
                        conn.close();
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception e) {
                throw ExceptionHandler.asIllegalState(e);
            }
        }

        /**
         * q is never null here, so execute returns a count and unboxing to int cannot fail.
         */
        private int removeAll(DSLContext context) {
            Query q = context.delete(SQLConfigStoreFactory.this.TABLE)
                    .where(getConfigCondition());
            return execute(q);
        }

        /**
         * The key set and the prefixes are each fetched in chunks of at most 250, which keeps
         * every IN list or OR chain bounded. A row matched by both the keys and a prefix appears
         * once in the result. The lazy iterables are used up by transformValues before the
         * caller's connection closes. With neither filter the whole scope is read.
         */
        private Map<String, String> getMap(Set<String> keySet, Set<String> keyPrefixes, final DSLContext context) {
            // Empty defaults let the final concat work when only one of the two filters is given.
            // An empty but non-null set yields no chunks and therefore no rows.
            Iterable<Record3<String, String, Timestamp>> keySetRecords = Lists.newArrayList();
            Iterable<Record3<String, String, Timestamp>> keyPrefixesRecords = Lists.newArrayList();
            if (keySet != null) {
                keySetRecords = Iterables.concat(Iterables.transform(Iterables.partition(keySet, 250), new Function<Collection<String>, Iterable<Record3<String, String, Timestamp>>>() {
                    @Override
                    public Iterable<Record3<String, String, Timestamp>> apply(Collection<String> keySet) {
                        return getRecords(context, keySet, null);
                    }
                }));
            }
            if (keyPrefixes != null) {
                keyPrefixesRecords = Iterables.concat(Iterables.transform(Iterables.partition(keyPrefixes, 250), new Function<Collection<String>, Iterable<Record3<String, String, Timestamp>>>() {
                    @Override
                    public Iterable<Record3<String, String, Timestamp>> apply(Collection<String> keyPrefixes) {
                        return getRecords(context, null, keyPrefixes);
                    }
                }));
            }
            // With neither filter, a single unfiltered query reads the whole scope.
            if (keySet == null && keyPrefixes == null) {
                return transformValues(getRecords(context, null, null));
            }
            return transformValues(Iterables.concat(keySetRecords, keyPrefixesRecords));
        }

        /**
         * Locking variant of getMap for the batch updates. The key set is split into chunks of 250
         * while the prefix applies to every chunk; each chunk's SELECT ... FOR UPDATE runs lazily,
         * when transformValues iterates, inside the caller's transaction.
         */
        private Map<String, String> getMapForUpdate(Set<String> keySet, String keyPrefix, final DSLContext context) {
            Iterable<Record3<String, String, Timestamp>> records;
            // With no key set, one query selects by prefix alone. If the prefix is also null or
            // empty, that query covers the whole scope.
            if (keySet == null) {
                records = getRecordsForUpdate(context, keySet, keyPrefix);
            } else {
                records = Iterables.concat(
                        Iterables.transform(
                                Iterables.partition(keySet, 250),
                                new Function<Collection<String>, Iterable<Record3<String, String, Timestamp>>>() {
                                    @Override
                                    public Iterable<Record3<String, String, Timestamp>> apply(Collection<String> keySet) {
                                        return getRecordsForUpdate(context, keySet, keyPrefix);
                                    }
                                }
                        )
                );
            }
            return transformValues(records);
        }

        /**
         * Indexes records by key in the order they arrive; a later record with the same key
         * replaces the earlier one and logs a warning.
         */
        private Map<String, String> transformValues(Iterable<Record3<String, String, Timestamp>> records) {
            Map<String, Record> indexed = Maps.newLinkedHashMap();
            for (Record3<String, String, Timestamp> record : records) {
                String key = record.getValue(SQLConfigStoreFactory.this.KEY);
                Record old = indexed.put(key, record);
                if (old != null) {
                    log.warn("duplicate keys: {}", key);
                }
            }
            // Maps.transformValues returns a live view that reads VALUE from the held records on
            // each access; the records are already in memory, so the view still works after the
            // connection closes.
            return Maps.transformValues(indexed, new Function<Record, String>() {
                @Override
                public String apply(Record input) {
                    return input.getValue(SQLConfigStoreFactory.this.VALUE);
                }
            });
        }

        /**
         * Snapshot of the whole scope taken on one connection. The entry set is backed by the view
         * built in transformValues.
         */
        protected Set<Map.Entry<String, String>> immutableEntrySet() {
            try {
                Connection conn = ds.getConnection();
                try {
                    return getMap(null, null, create(conn)).entrySet();
                } finally {
                    try {
                        conn.close();
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception e) {
                throw ExceptionHandler.asIllegalState(e);
            }
        }

        /**
         * Stamps every row of the scope with the database's current time. A scope with no rows is
         * left unchanged, and lastModified then still reports null.
         */
        @Override
        public void touch() {
            try {
                Connection conn = ds.getConnection();
                try {
                    Query q = create(conn).update(SQLConfigStoreFactory.this.TABLE)
                            .set(SQLConfigStoreFactory.this.MODIFIED, currentTimestamp())
                            .where(getConfigCondition());
                    execute(q);
                } finally {
                    try {
                        conn.close();
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception e) {
                throw ExceptionHandler.asIllegalState(e);
            }
        }

        /**
         * Returns the newest MODIFIED in the scope, or null when the scope has no rows.
         */
        @Override
        public Date lastModified() {
            try {
                Connection conn = ds.getConnection();
                try {
                    Record1<Timestamp> lastModified = create(conn)
                            .select(SQLConfigStoreFactory.this.MODIFIED)
                            .from(SQLConfigStoreFactory.this.TABLE)
                            .where(getConfigCondition())
                            .orderBy(SQLConfigStoreFactory.this.MODIFIED.desc())
                            .fetchAny();
                    // Ordering by MODIFIED descending makes the single row fetchAny takes the
                    // latest one.
                    if (lastModified != null) {
                        return lastModified.getValue(SQLConfigStoreFactory.this.MODIFIED);
                    }
                } finally {
                    try {
                        conn.close();
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception e) {
                throw ExceptionHandler.asIllegalState(e);
            }
            return null;
        }

        /**
         * A null key set reaches getMap with both filters null and so returns the whole scope.
         */
        public Map<String, String> getAll(Set<String> keySet) {
            try {
                Connection conn = ds.getConnection();
                try {
                    return getMap(keySet, null, create(conn));
                } finally {
                    try {
                        conn.close();
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception e) {
                throw ExceptionHandler.asIllegalState(e);
            }
        }

        /**
         * Runs in the connection's default commit mode and returns the number of rows deleted.
         */
        public int removeAll(Set<String> keySet) {
            try {
                Connection conn = ds.getConnection();
                try {
                    return deleteAll(keySet, create(conn));
                } finally {
                    try {
                        conn.close();
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception e) {
                throw ExceptionHandler.asIllegalState(e);
            }
        }

        /**
         * The map holds keys starting with keyPrefix. A null or empty prefix is dropped by the
         * query builder, which widens the read to the whole scope.
         */
        public Map<String, String> getAllForPrefix(String keyPrefix, boolean cut) {
            try {
                Connection conn = ds.getConnection();
                try {
                    Map<String, String> subMap = getMap(null, Sets.newHashSet(keyPrefix), create(conn));
                    // cutKeyPrefix gets the prefix length, e.g. 3 for "db.", to strip from each
                    // key.
                    if (cut) {
                        return cutKeyPrefix(subMap, keyPrefix.length());
                    }
                    return subMap;
                } finally {
                    try {
                        conn.close();
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception e) {
                throw ExceptionHandler.asIllegalState(e);
            }
        }

        /**
         * A null prefix set means no filter, so the whole scope is returned.
         */
        public Map<String, String> getAllForPrefixes(Set<String> keyPrefixes) {
            try {
                Connection conn = ds.getConnection();
                try {
                    return getMap(null, keyPrefixes, create(conn));
                } finally {
                    try {
                        conn.close();
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception e) {
                throw ExceptionHandler.asIllegalState(e);
            }
        }

        /**
         * Keeps only entries under the given prefixes and returns how many rows were deleted; an
         * empty set clears the scope.
         */
        public int retainAllForPrefixes(Set<String> keyPrefixes) {
            try {
                Connection conn = ds.getConnection();
                try {
                    return retainAllPrefixes(keyPrefixes, create(conn));
                } finally {
                    try {
                        conn.close();
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception e) {
                throw ExceptionHandler.asIllegalState(e);
            }
        }

    }

}
