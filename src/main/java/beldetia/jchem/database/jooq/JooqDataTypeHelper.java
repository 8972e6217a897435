/*
 * Translates between integer SQL type ids and jOOQ DataType objects. A cached map, built lazily on
 * first use, ties each DataType constant declared on SQLDataType to the id that SqlTypes returns
 * for the constant's lower-cased field name. Lookups by id go through that map and throw
 * IllegalStateException when an id has no entry. The reverse direction, getSqlTypeId, prefers the
 * id SqlTypes gives for the type's name over the one jOOQ reports.
 */
package beldetia.jchem.database.jooq;

import beldetia.jchem.ws2base.util.database.SqlTypes;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

import org.jooq.DataType;
import org.jooq.impl.DefaultDataType;
import org.jooq.impl.SQLDataType;
import org.jooq.util.DataTypeDefinition;
import org.reflections.ReflectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JooqDataTypeHelper {

    private static final Logger LOG = LoggerFactory.getLogger(JooqDataTypeHelper.class);

    /**
     * Collected once by reflection, inherited fields included, keeping only fields whose declared
     * type is a DataType. Memoize makes the first get() do the work, and later calls reuse the
     * set.
     */
    private static final Supplier<Set<Field>> JOOQ_TYPES = Suppliers.memoize(() ->
        ReflectionUtils.getAllFields(SQLDataType.class,
            (Predicate<Field>) field -> DataType.class.isAssignableFrom(field.getType())));

    /**
     * Built on first use. The fields are static, so get(null) reads their values without an
     * instance.
     */
    private static final Supplier<Map<Integer, DataType<?>>> JOOQ_TYPE_MAP = Suppliers.memoize(() -> {
        ImmutableMap.Builder<Integer, DataType<?>> mapBuilder = ImmutableMap.builder();
        Set<String> unknown = Sets.newLinkedHashSet();
        for (Field field : JOOQ_TYPES.get()) {
            try {
                DataType<?> jooqDataType = (DataType) field.get(null);
                // The id comes from the lower-cased field name; for example, a field named INTEGER
                // is looked up as integer. If the lookup throws, the name goes to the unknown list
                // instead of the map.
                int sqlTypeId = SqlTypes.getSqlType(field.getName().toLowerCase());
                mapBuilder.put(sqlTypeId, jooqDataType);
            } catch (Exception e) {
                unknown.add(field.getName());
            }
        }
        // All unknown names are logged together in one warning, in the order they were met, since
        // the set keeps insertion order.
        LOG.warn("Cannot determine sql type id for jOOQ types: {}", unknown);
        return mapBuilder.build();
    });

    private JooqDataTypeHelper() {}

    public static DataType<?> getJooqDataType(int sqlTypeId) {
        final DataType<?> jooqDataType = JOOQ_TYPE_MAP.get().get(sqlTypeId);
        if (jooqDataType == null) {
            throw new IllegalStateException("Unsupported jOOQ sql type: " + SqlTypes.getTypeName(sqlTypeId));
        }
        return jooqDataType;
    }

    @SuppressWarnings("unchecked")
    public static <T> DataType<T> getJooqDataType(int sqlTypeId, Class<T> type) {
        final DataType<?> jooqDataType = getJooqDataType(sqlTypeId);
        if (!type.isAssignableFrom(jooqDataType.getType())) {
            throw new IllegalStateException("Cannot convert from: " + jooqDataType.getType());
        }
        return (DataType<T>) jooqDataType;
    }

    /**
     * Resolves the type name through the definition's own database dialect, so the same name can
     * map to different types per dialect. The database must be set on the definition, otherwise
     * checkNotNull throws NullPointerException.
     */
    public static DataType<?> getJooqDataType(DataTypeDefinition type) {
        Preconditions.checkNotNull(type.getDatabase(), "Database is missing from type definition: {}!", type);
        DataType<?> dataType = DefaultDataType.getDataType(type.getDatabase().getDialect(), type.getType());
        // precision() applies the precision and scale to a copy of the dialect type, and that copy
        // is returned.
        return dataType.precision(type.getPrecision(), type.getScale());
    }

    public static int getSqlTypeId(DataType<?> dataType) {
        int sqlTypeId = dataType.getSQLType();
        // The name-based id wins when SqlTypes knows the type name. If that lookup throws, the id
        // jOOQ reported is kept, so an unknown name does not make the method fail.
        try {
            int overrideSqlTypeId = SqlTypes.getSqlType(dataType.getTypeName());
            if (sqlTypeId != overrideSqlTypeId) {
                // The trace check skips the two getTypeName lookups when tracing is off.
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Override datatype: {}: {} -> {}", dataType.getType(),
                        SqlTypes.getTypeName(sqlTypeId), SqlTypes.getTypeName(overrideSqlTypeId));
                }
                sqlTypeId = overrideSqlTypeId;
            }
        } catch (Exception nope) {
            // ignore: using original sqlTypeId
        }
        return sqlTypeId;
    }
}
