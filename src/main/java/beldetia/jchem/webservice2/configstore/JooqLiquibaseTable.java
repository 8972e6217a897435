/*
 * Pairs a Liquibase table snapshot with a jOOQ table reference of the same name, and indexes the
 * table's columns by lowercased name as JooqLiquibaseColumn objects. The constructor does all the
 * work: it picks the schema, builds the jOOQ table, then converts each column once, so later
 * lookups only read the map. A null Liquibase table gives an instance with no jOOQ table and no
 * columns, which isValid reports as false.
 */
package beldetia.jchem.webservice2.configstore;

import beldetia.jchem.webservice2.util.JooqLiquibaseColumn;

import com.google.common.base.Function;

import java.util.LinkedHashMap;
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

    /**
     * Keys are lowercased names, so columns whose names differ only in case collapse into the last
     * one put; LinkedHashMap keeps the snapshot's column order.
     */
    private final Map<String, JooqLiquibaseColumn> columns = new LinkedHashMap<>();

    public JooqLiquibaseTable(Database db, String currentSchema, liquibase.structure.core.Table liquibaseTable) {
        this.liquibaseTable = liquibaseTable;
        if (liquibaseTable == null) {
            this.jooqTable = null;
            return;
        }
        // The table's own schema name wins over currentSchema, which is only a fallback; when both
        // are null the jOOQ table name is left unqualified.
        String schema = currentSchema;
        if (liquibaseTable.getSchema() != null && liquibaseTable.getSchema().getName() != null) {
            schema = liquibaseTable.getSchema().getName();
        }
        this.jooqTable = schema == null
                ? DSL.tableByName(liquibaseTable.getName())
                : DSL.tableByName(schema, liquibaseTable.getName());
        for (Column liquibaseColumn : liquibaseTable.getColumns()) {
            columns.put(nameNormalizer.apply(liquibaseColumn.getName()), new JooqLiquibaseColumn(db, liquibaseColumn));
        }
    }

    public boolean isValid() {
        return liquibaseTable != null;
    }

    /**
     * Every key written or looked up passes through this, so "ID", "Id" and "id" find the same
     * column; a null name throws NullPointerException here.
     */
    private final static Function<String, String> nameNormalizer = new Function<String, String>() {
        @Override
        public String apply(String input) {
            return input.toLowerCase();
        }
    };

    public JooqLiquibaseColumn getColumn(String columnName) {
        return columns.get(nameNormalizer.apply(columnName));
    }

    /**
     * Returns null for an unknown column and throws when the column's Java type is not a subtype
     * of clazz, e.g. Object.class works for an Integer column but String.class throws; that check
     * is what makes the unchecked cast sound.
     */
    @SuppressWarnings("unchecked")
    public <T> Field<T> getJooqField(Class<T> clazz, String columnName) {
        JooqLiquibaseColumn column = getColumn(columnName);
        if (column == null) {
            return null;
        }
        if (clazz.isAssignableFrom(column.getJooqField().getType())) {
            return (Field<T>) column.getJooqField();
        } else {
            throw new IllegalStateException(
                    clazz + " is not assignable from type: " + column.getJooqField().getType());
        }
    }

    public boolean hasColumn(String columnName) {
        return this.columns.containsKey(nameNormalizer.apply(columnName));
    }

    public Table<Record> getJooqTable() {
        return jooqTable;
    }

    public liquibase.structure.core.Table getLiquibaseTable() {
        return liquibaseTable;
    }

}
