/*
 * Wraps a Liquibase table snapshot with a matching jOOQ table reference and a case-insensitive
 * index of its columns, each turned into a JooqLiquibaseColumn. Lookups lower-case the requested
 * name before reading the index, so callers may use any case. A null Liquibase table gives an
 * invalid wrapper with no jOOQ table and no columns.
 */
package beldetia.jchem.database.jooq;

import com.google.common.base.Function;
import com.google.common.collect.Maps;

import java.util.Map;

import liquibase.database.Database;
import liquibase.structure.core.Column;

import org.jooq.Field;
import org.jooq.Record;
import org.jooq.Table;
import org.jooq.impl.DSL;

public class JooqLiquibaseTable {
    private final Table<Record> jooqTable;
    private final liquibase.structure.core.Table liquibaseTable;
    private final Map<String, JooqLiquibaseColumn> columns = Maps.newLinkedHashMap();
    private static final Function<String, String> NAME_NORMALIZER = name -> name.toLowerCase();

    public JooqLiquibaseTable(Database db, String currentSchema, liquibase.structure.core.Table liquibaseTable) {
        this.liquibaseTable = liquibaseTable;
        if (liquibaseTable == null) {
            jooqTable = null;
            return;
        }
        // The table's own schema name overrides currentSchema; if both are null, the jOOQ table
        // name is unqualified.
        String schema = currentSchema;
        if (liquibaseTable.getSchema() != null) {
            if (liquibaseTable.getSchema().getName() != null) {
                schema = liquibaseTable.getSchema().getName();
            }
        }

        this.jooqTable =
                schema == null
                        ? DSL.tableByName(liquibaseTable.getName())
                        : DSL.tableByName(schema, liquibaseTable.getName());


        // Keys are lower-cased names, kept in column order. Two columns whose names differ only in
        // case share a key, and the later one replaces the earlier.
        for (Column liquibaseColumn: liquibaseTable.getColumns()) {
            columns.put(NAME_NORMALIZER.apply(liquibaseColumn.getName()), new JooqLiquibaseColumn(db, liquibaseColumn));
        }
    }

    public boolean isValid() {
        return liquibaseTable != null;
    }

    public JooqLiquibaseColumn getColumn(String columnName) {
        return columns.get(NAME_NORMALIZER.apply(columnName));
    }

    @SuppressWarnings("unchecked")
    public <T> Field<T> getJooqField(Class<T> clazz, String columnName) {
        JooqLiquibaseColumn column = getColumn(columnName);
        if (column == null) {
            return null;
        }
        if (clazz.isAssignableFrom(column.getJooqField().getType())) {
            return (Field<T>) column.getJooqField();
        }
        throw new IllegalStateException(clazz + " is not assignable from type: " + column.getJooqField().getType());
    }

    public boolean hasColumn(String columnName) {
        return columns.containsKey(NAME_NORMALIZER.apply(columnName));
    }

    public Table<Record> getJooqTable() {
        return jooqTable;
    }

    public liquibase.structure.core.Table getLiquibaseTable() {
        return liquibaseTable;
    }
}
