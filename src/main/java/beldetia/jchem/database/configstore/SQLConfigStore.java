/*
 * Stores string key-value pairs as rows of one SQL table through jOOQ, each row holding a key, a
 * value, a modified timestamp and a scope, and every query is limited to rows of the current
 * scope. Each public method borrows a connection from the DataSource, builds a jOOQ context on it,
 * runs its queries and closes the connection, passing any failure to
 * ExceptionHandler.asIllegalState and throwing the result. Read-modify-write methods switch off
 * auto-commit and lock the affected rows with SELECT ... FOR UPDATE. They pass the old values to a
 * caller-supplied updater, then insert rows that were absent and update rows that existed, and
 * commit. A missing row is marked by a private sentinel string compared by reference, so a stored
 * null value and a missing row stay distinct.
 */
package beldetia.jchem.database.configstore;

import beldetia.jchem.database.jooq.AutoDSL;
import beldetia.jchem.ws2base.configstore.AbstractConfigStore;
import beldetia.jchem.ws2common.configstore.KeyValueStore;

import com.beldetia.connect.common.util.ExceptionHandler;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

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
import org.jooq.conf.ParamType;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A SQL backed configstore.
 */
class SQLConfigStore extends AbstractConfigStore {

    private static final Logger LOG = LoggerFactory.getLogger(SQLConfigStore.class);
    /**
     * Built with new String so it is a distinct object, and every check against it uses ==, so no
     * value read from the database can be mistaken for it, even one with the same characters.
     */
    private static final String MISSING = new String(new char[]{'$', 'm', 'i', 's', 's', 'i', 'n', 'g'});
    private final SQLConfigStoreSchema schema;
    private final DataSource ds;

    /**
     * Rows of a null scope are matched with IS NULL and others by equality. This condition is
     * ANDed into every select, update and delete in this class, so one scope never reads or
     * changes another scope's rows.
     */
    private Condition getConfigCondition() {
        String currentScope = getCurrentScope();
        return currentScope == null ? schema.getScopeField().isNull() : schema.getScopeField().eq(currentScope);
    }

    /**
     * Constructs a new configstore with the given internal schema and using the given DataSource.
     *
     * @param schema schema
     * @param ds datasource
     * @param scope the scope of this datastore
     */
    SQLConfigStore(SQLConfigStoreSchema schema, DataSource ds, String scope) {
        super(scope);
        this.schema = schema;
        this.ds = ds;
    }

    private DSLContext create(Connection conn) {
        return AutoDSL.using(conn);
    }

    private Record3<String, String, Timestamp> getRecord(String key, DSLContext context) {
        // Returns null when the key has no row in the current scope.
        Record3<String, String, Timestamp> result = getRecordQuery(key, context).fetchAny(); //eq -> fetchAny (unique key)
        LOG.trace("getRecord\n{}", result);
        return result;
    }

    private Record3<String, String, Timestamp> getRecordForUpdate(String key, DSLContext context) {
        // Same lookup with FOR UPDATE, so within a transaction a found row stays locked until
        // commit or close.
        Record3<String, String, Timestamp> result = getRecordQuery(key, context).forUpdate().fetchAny(); //eq -> fetchAny (unique key)
        LOG.trace("getRecordForUpdate\n{}", result);
        return result;
    }

    private SelectConditionStep<Record3<String, String, Timestamp>> getRecordQuery(String key, DSLContext context) {
        return context.select(schema.getKeyField(), schema.getValueField(), schema.getModifiedField())
                .from(schema.getTable())
                .where(schema.getKeyField().eq(key), getConfigCondition());
    }

    private Result<Record3<String, String, Timestamp>> getRecords(DSLContext context, Collection<String> keySet, Collection<String> keyPrefixes) {
        Result<Record3<String, String, Timestamp>> result = getRecordsQuery(context, keySet, keyPrefixes).fetch();
        LOG.trace("getRecords\n{}", result);
        return result;
    }
    
    private Result<Record3<String, String, Timestamp>> getRecordsForUpdate(DSLContext context, Collection<String> keySet, String keyPrefix) {
        Result<Record3<String, String, Timestamp>> result = getRecordsQuery(context, keySet, Sets.newHashSet(keyPrefix)).forUpdate().fetch();
        LOG.trace("getRecordsForUpdate\n{}", result);
        return result;
    }
    
    /**
     * Builds the filter scope AND key IN keySet AND (prefix1 OR prefix2 ...). A null or empty
     * keySet drops the IN part, and null or empty prefixes are skipped. If no prefix remains, the
     * prefix part is dropped, so keyPrefixes {""} selects every row of the scope.
     */
    private SelectConditionStep<Record3<String, String, Timestamp>> getRecordsQuery(DSLContext context, Collection<String> keySet, Collection<String> keyPrefixes) {
        Condition cond = getConfigCondition();
        if(keySet != null && !keySet.isEmpty()) {
            cond = cond.and(schema.getKeyField().in(keySet));
        }
        if(keyPrefixes != null && !keyPrefixes.isEmpty()) {
            Condition keyPrefixesCondition = null;
            for(String keyPrefix: keyPrefixes) {
                if(keyPrefix != null && !"".equals(keyPrefix)) {
                    Condition keyPrefixCondition = schema.getKeyField().startsWith(keyPrefix);
                    if(keyPrefixesCondition == null) {
                        keyPrefixesCondition = keyPrefixCondition;
                    } else {
                        keyPrefixesCondition = keyPrefixesCondition.or(keyPrefixCondition);
                    }
                }
            }
            if(keyPrefixesCondition != null) {
                cond = cond.and(keyPrefixesCondition);
            }
        }
        return context.select(schema.getKeyField(), schema.getValueField(), schema.getModifiedField())
                .from(schema.getTable())
                .where(cond);
        
    }

    /**
     * Returns null both when the row is missing and when its stored value is null.
     */
    private String get(String key, DSLContext context) {
        Record3<String, String, Timestamp> record = getRecord(key, context);
        return record == null ? null : record.getValue(schema.getValueField());
    }

    /**
     * Unlike get, returns the MISSING sentinel for an absent row, so callers can tell it from a
     * stored null and choose INSERT over UPDATE.
     */
    private String getForUpdate(String key, DSLContext context) {
        Record3<String, String, Timestamp> record = getRecordForUpdate(key, context);
        return record == null ? MISSING : record.getValue(schema.getValueField());
    }

    @Override
    public String get(Object key) {
        // Non-transactional single read. A key that is not a String fails the cast, and that
        // exception is handled like any other.
        try {
            Connection conn = ds.getConnection();
            try {
                return get((String) key, create(conn));
            } finally {
                try {
                    conn.close();
                } catch (Exception e) {
                    // close failures are ignored
                }
            }
        } catch (Exception e) {
            throw ExceptionHandler.asIllegalState(e);
        }
    }
    
    /**
     * Runs one DELETE with key IN keySet within the scope and returns the count of removed rows.
     * Unlike the reads, the keys are not split into batches of 250.
     */
    private int deleteAll(Set<String> keySet, DSLContext context) {
        return context.delete(schema.getTable())
                .where(schema.getKeyField().in(keySet), getConfigCondition())
                .execute();
    }

    /**
     * Deletes every scope row whose key is not in keys and starts with none of keyPrefixes, built
     * as an AND of negated conditions. For example, keys {a} and prefixes {x.} keep a, x.1 and x.2
     * and delete b. When both are null or empty, no condition exists and the whole scope is
     * cleared.
     */
    private int retainAllPrefixes(Set<String> keys, Set<String> keyPrefixes, DSLContext context) {
        Condition condition = null;
        if (keyPrefixes != null) {
            for (String keyPrefix : keyPrefixes) {
                Condition current = schema.getKeyField().startsWith(keyPrefix).not();
                if (condition == null) {
                    condition = current;
                } else {
                    condition = condition.and(current);
                }
            }
        }
        if (keys != null) {
            for (String key : keys) {
                Condition current = schema.getKeyField().notEqual(key);
                if (condition == null) {
                    condition = current;
                } else {
                    condition = condition.and(current);
                }
            }
        }
        if (condition == null) {//delete all
            return removeAll(context);
        } else {
            Delete<Record> delete = context.delete(schema.getTable()).where(condition, getConfigCondition());
            int result = delete.execute();
            LOG.debug("{} entries removed", result);
            return result;
        }

    }

    /**
     * Runs q and returns its update count, or null for a null query. With TRACE logging on, the
     * inlined SQL is logged in finally, so it is logged with a null count even when execution
     * throws.
     */
    private Integer execute(Query q) {
        Integer result = null;
        if (q != null) {
            if (LOG.isTraceEnabled()) {
                try {
                    result = q.execute();
                } finally {
                    LOG.trace("{} - {}", result, q.getSQL(ParamType.INLINED));
                }
            } else {
                result = q.execute();
            }
        }
        return result;
    }

    @Override
    public String remove(Object key) {
        try {
            Connection conn = ds.getConnection();
            try {
                // Manual transaction: the row lock taken by getForUpdate is held from the read of
                // the old value until the delete is committed.
                conn.setAutoCommit(false);
                DSLContext context = create(conn);
                String oldValue = getForUpdate((String) key, context);
                Query q = delete((String) key, context);
                execute(q);
                conn.commit();
                // Reference check against the sentinel. An absent key returns null, and so does a
                // present key whose value was null.
                return oldValue == MISSING ? null : oldValue;
            } finally {
                try {
                    conn.close();
                } catch (Exception e) {
                    // close failures are ignored
                }
            }
        } catch (Exception e) {
            throw ExceptionHandler.asIllegalState(e);
        }
    }

    private Field<Timestamp> currentTimestamp() {
        return DSL.currentTimestamp();
    }

    /**
     * The new row gets the current scope and the database CURRENT_TIMESTAMP, and the value is
     * bound with the CLOB type.
     */
    private Query insert(String key, String value, DSLContext context) {
        Preconditions.checkNotNull(key, "Cannot insert null key!");
        return context
                .insertInto(schema.getTable())
                .set(schema.getKeyField(), key)
                .set(schema.getValueField(), DSL.val(value, SQLDataType.CLOB))
                .set(schema.getModifiedField(), currentTimestamp())
                .set(schema.getScopeField(), getCurrentScope());
    }

    /**
     * Changes only the value and the timestamp. The row is matched by key within the scope, and
     * its key and scope stay as they are.
     */
    private Query update(String key, String value, DSLContext context) {
        Preconditions.checkNotNull(key, "Cannot update null key!");
        return context
                .update(schema.getTable())
                .set(schema.getValueField(), DSL.val(value, SQLDataType.CLOB))
                .set(schema.getModifiedField(), currentTimestamp())
                .where(schema.getKeyField().eq(key), getConfigCondition());
    }

    private Query delete(String key, DSLContext context) {
        Preconditions.checkNotNull(key, "Cannot delete null key!");
        return context
                .delete(schema.getTable())
                .where(schema.getKeyField().eq(key), getConfigCondition());
    }

    /**
     * Only the exact sentinel reference selects INSERT. Any other old value, including null for a
     * row that holds null, selects UPDATE.
     */
    private Query getInsertOrUpdate(String key, String newValue, String oldValue, DSLContext context) {
        if (oldValue == MISSING) {
            return insert(key, newValue, context);
        } else {
            return update(key, newValue, context);
        }
    }

    @Override
    public String update(String key, KeyValueStore.PeekingUpdater<String> updater) {
        try {
            Connection conn = ds.getConnection();
            try {
                // Auto-commit is off so the FOR UPDATE lock lasts across the updater call and the
                // write until commit.
                conn.setAutoCommit(false);
                DSLContext context = create(conn);
                String oldValue = getForUpdate(key, context);
                // The updater sees null when the key has no row; whatever it returns is written,
                // including null.
                Query q = getInsertOrUpdate(key, updater.update(oldValue == MISSING ? null : oldValue), oldValue, context);
                execute(q);
                conn.commit();
                // Returns the value from before the update, or null for a key that had no row.
                return oldValue == MISSING ? null : oldValue;
            } finally {
                try {
                    conn.close();
                } catch (Exception e) {
                    // close failures are ignored
                }
            }
        } catch (Exception e) {
            throw ExceptionHandler.asIllegalState(e);
        }
    }

    @Override
    public void updateAllForPrefix(final String keyPrefix, KeyValueStore.PeekingBatchUpdater<String> updater) {
        // Locks and reads every scope row whose key starts with keyPrefix, then runs the batch
        // update. A null or empty prefix adds no key filter, so then all rows of the scope are
        // read and locked.
        update(new OldValuesProvider() {
            @Override
            public Map<String, String> getOldValues(DSLContext dslContext) {
                return SQLConfigStore.this.getMapForUpdate(null, keyPrefix, dslContext);
            }
        }, updater);
    }

    @Override
    public void updateAll(final Set<String> keys, KeyValueStore.PeekingBatchUpdater<String> updater) {
        // A null or empty key set returns without opening a connection. Keys that have no row are
        // absent from the old map, so the updater sees only existing ones.
        if(keys == null || keys.isEmpty())
            return;
        update(new OldValuesProvider() {
            @Override
            public Map<String, String> getOldValues(DSLContext dslContext) {
                return SQLConfigStore.this.getMapForUpdate(keys, null, dslContext);
            }
        }, updater);
    }
    
    /**
     * Shared batch path: reads and locks old values through the provider, asks the updater for the
     * new map, writes each returned entry in turn, and commits once after all writes. Keys the
     * updater leaves out are not touched, and nothing is deleted here.
     */
    private void update(OldValuesProvider oldValuesProvider, KeyValueStore.PeekingBatchUpdater<String> updater) {
        try {
            Connection conn = ds.getConnection();
            try {
                conn.setAutoCommit(false);
                DSLContext context = create(conn);
                Map<String, String> oldValues = oldValuesProvider.getOldValues(context);
                for(Map.Entry<? extends String, ? extends String> entry: updater.update(oldValues).entrySet()) {
                    // A key present in oldValues is updated even when its old value is null; only
                    // keys not read under lock are inserted. For example, with old {a=1} and
                    // updater result {a=2, b=3}, a gets an UPDATE and b an INSERT.
                    String oldValue = oldValues.containsKey(entry.getKey()) ? oldValues.get(entry.getKey()) : MISSING;
                    Query q = getInsertOrUpdate(entry.getKey(), entry.getValue(), oldValue, context);
                    execute(q);
                }
                conn.commit();
            } finally {
                try {
                    conn.close();
                } catch (Exception e) {
                    // close failures are ignored
                }
            }
        } catch (Exception e) {
            throw ExceptionHandler.asIllegalState(e);
        }
    }
    
    @Override
    public void clear() {
        try {
            Connection conn = ds.getConnection();
            try {
                // Deletes every row of the current scope in one statement, without a manual
                // transaction.
                removeAll(create(conn));
            } finally {
                try {
                    conn.close();
                } catch (Exception e) {
                    // close failures are ignored
                }
            }
        } catch (Exception e) {
            throw ExceptionHandler.asIllegalState(e);
        }
    }
    
    /**
     * Filters on the scope condition alone, so rows of other scopes are kept.
     */
    private int removeAll(DSLContext context) {
        Query q = context.delete(schema.getTable())
                .where(getConfigCondition());
        return execute(q);
    }

    /**
     * Returns the records from configstore whose keys are in the given keyset or start with one of the given
     * prefixes. (Or all if both are null)
     *
     * @param keySet Keys to search under
     * @param keyPrefixes Key prefixes to search under
     * @param context
     * @return a Map from keys to values
     */
    private Map<String, String> getMap(Set<String> keySet, Set<String> keyPrefixes, DSLContext context) {
        // The three sources start empty and are concatenated at the end, so only the ones filled
        // below add rows.
        Iterable<Record3<String, String, Timestamp>> keySetRecords = Lists.newArrayList();
        Iterable<Record3<String, String, Timestamp>> keyPrefixesRecords = Lists.newArrayList();
        Iterable<Record3<String, String, Timestamp>> allRecords = Lists.newArrayList();
        if (keySet != null) {
            // Keys are split into groups of 250 with one IN query per group, so 600 keys give
            // queries of 250, 250 and 100 keys. The transform is lazy, so the queries run while
            // transformValues iterates, while the connection is still open.
            keySetRecords = Iterables.concat(Iterables.transform(Iterables.partition(keySet, 250),
                batchKeys -> getRecords(context, batchKeys, null)));
        }
        if(keyPrefixes != null) {
            // Prefixes are grouped the same way, with up to 250 OR-ed prefix conditions per query.
            // A key matching prefixes in different groups comes back twice, and the later copy
            // replaces the earlier one.
            keyPrefixesRecords = Iterables.concat(Iterables.transform(Iterables.partition(keyPrefixes, 250),
                batchKeys -> getRecords(context, null, batchKeys)));
        }
        // The whole scope is read only when neither filter is given. An empty but non-null set
        // yields no queries, and so an empty map.
        if (keyPrefixes == null && keySet == null) {
            allRecords = getRecords(context, null, null);
        }
        return transformValues(Iterables.concat(keySetRecords, keyPrefixesRecords, allRecords));
    }

    /**
     * Without a key set, one locking query filters by prefix alone. With keys, each batch of 250
     * keys is locked in its own query, combined with the prefix if there is one.
     */
    private Map<String, String> getMapForUpdate(Set<String> keySet, String keyPrefix, DSLContext context) {
        Iterable<Record3<String, String, Timestamp>> records;
        if (keySet == null) {
            records = getRecordsForUpdate(context, keySet, keyPrefix);
        } else {
            records = Iterables.concat(Iterables.transform(Iterables.partition(keySet, 250),
                batchKeys -> getRecordsForUpdate(context, batchKeys, keyPrefix)));
        }
        return transformValues(records);
    }

    private Map<String, String> transformValues(Iterable<Record3<String, String, Timestamp>> records) {
        // A later row with the same key overwrites the earlier one. The warning fires only when
        // the replaced value was non-null.
        Map<String, String> indexed = Maps.newLinkedHashMap(); //We preserve insertion ordering
        for (Record record : records) {
            String key = record.getValue(schema.getKeyField());
            String old = indexed.put(key, record.getValue(schema.getValueField()));
            if (old != null) {
                LOG.warn("duplicate keys: {}", key);
            }
        }
        // Returned map is read-only.
        return Collections.unmodifiableMap(indexed);
    }

    @Override
    protected Set<Map.Entry<String, String>> immutableEntrySet() {
        try {
            Connection conn = ds.getConnection();
            try {
                // Reads the whole scope in one query and returns the entries of the read-only map.
                return getMap(null, null, create(conn)).entrySet();
            } finally {
                try {
                    conn.close();
                } catch (Exception e) {
                    // close failures are ignored
                }
            }
        } catch (Exception e) {
            throw ExceptionHandler.asIllegalState(e);
        }
    }

    @Override
    public void touch() {
        try {
            Connection conn = ds.getConnection();
            try {
                DSLContext context = create(conn);
                // Sets the modified timestamp of every row in the scope to the database's current
                // time and leaves the values unchanged. With no rows in the scope, nothing is
                // written.
                Query q = context.update(schema.getTable()).set(schema.getModifiedField(), currentTimestamp()).where(getConfigCondition());
                execute(q);
            } finally {
                try {
                    conn.close();
                } catch (Exception e) {
                    // close failures are ignored
                }
            }
        } catch (Exception e) {
            throw ExceptionHandler.asIllegalState(e);
        }

    }

    @Override
    public Date lastModified() {
        Date lastModified = null;
        try {
            Connection conn = ds.getConnection();
            try {
                DSLContext context = create(conn);
                Record1<Timestamp> record = context
                        .select(schema.getModifiedField())
                        .from(schema.getTable())
                        .where(getConfigCondition())
                        .orderBy(schema.getModifiedField().desc())
                        .fetchAny(); //order by desc -> max

                // An empty scope yields no record, so null is returned.
                if (record != null) {
                    lastModified = record.getValue(schema.getModifiedField());
                }
            } finally {
                try {
                    conn.close();
                } catch (Exception e) {
                    // close failures are ignored
                }
            }
        } catch (Exception e) {
            throw ExceptionHandler.asIllegalState(e);
        }
        return lastModified;
    }

    @Override
    public Map<String, String> getAll(Set<String> keys) {
        try {
            Connection conn = ds.getConnection();
            try {
                // Reads in batches of 250 keys. Keys without a row are simply absent from the
                // result.
                return getMap(keys, null, create(conn));
            } finally {
                try {
                    conn.close();
                } catch (Exception e) {
                    // close failures are ignored
                }
            }
        } catch (Exception e) {
            throw ExceptionHandler.asIllegalState(e);
        }
    }

    @Override
    public int removeAll(Set<String> keySet) {
        try {
            Connection conn = ds.getConnection();
            try {
                return deleteAll(keySet, create(conn));
            } finally {
                try {
                    conn.close();
                } catch (Exception e) {
                    // close failures are ignored
                }
            }
        } catch (Exception e) {
            throw ExceptionHandler.asIllegalState(e);
        }
    }

    @Override
    public Map<String, String> getAllForPrefix(String keyPrefix, boolean cut) {
        try {
            Connection conn = ds.getConnection();
            try {
                // Wraps the single prefix in a set. With cut, the map and the prefix length go to
                // cutKeyPrefix.
                Map<String, String> subMap = getMap(null, Sets.newHashSet(keyPrefix), create(conn));
                return cut ? cutKeyPrefix(subMap, keyPrefix.length()) : subMap;
            } finally {
                try {
                    conn.close();
                } catch (Exception e) {
                    // close failures are ignored
                }
            }
        } catch (Exception e) {
            throw ExceptionHandler.asIllegalState(e);
        }
    }

    @Override
    public Map<String, String> getAllForPrefixes(Set<String> keyPrefixes) {
        try {
            Connection conn = ds.getConnection();
            try {
                // Returns each key that matches any prefix. An empty set yields an empty map,
                // while null reads the whole scope.
                return getMap(null, keyPrefixes, create(conn));
            } finally {
                try {
                    conn.close();
                } catch (Exception e) {
                    // close failures are ignored
                }
            }
        } catch (Exception e) {
            throw ExceptionHandler.asIllegalState(e);
        }
    }

    @Override
    public int retainAllForPrefixes(Set<String> keyPrefixes) {
        try {
            Connection conn = ds.getConnection();
            try {
                // A null or empty prefix set leaves no condition, so every row of the scope is
                // deleted.
                return retainAllPrefixes(null, keyPrefixes, create(conn));
            } finally {
                try {
                    conn.close();
                } catch (Exception e) {
                    // close failures are ignored
                }
            }
        } catch (Exception e) {
            throw ExceptionHandler.asIllegalState(e);
        }
    }

    @Override
    public int retainAll(Set<String> keys) {
        try {
            Connection conn = ds.getConnection();
            try {
                // With null or empty keys the whole scope is deleted. Otherwise there is one
                // notEqual condition per key, all in a single statement.
                return retainAllPrefixes(keys, null, create(conn));
            } finally {
                try {
                    conn.close();
                } catch (Exception e) {
                    // close failures are ignored
                }
            }
        } catch (Exception e) {
            throw ExceptionHandler.asIllegalState(e);
        }
    }
}
