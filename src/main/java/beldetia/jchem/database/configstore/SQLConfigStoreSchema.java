/*
 * Carries the table reference and the four typed column fields resolved when the config table was
 * synced, and is shared by the SQL-backed stores of one factory.
 */
package beldetia.jchem.database.configstore;

import java.sql.Timestamp;

import org.jooq.Field;
import org.jooq.Record;
import org.jooq.Table;

class SQLConfigStoreSchema {

    
    /**
     * Built from the schema and table names as the database reports them.
     */
    private final Table<Record> table;
    private final Field<String> keyField;
    private final Field<String> valueField;
    /**
     * Typed as Timestamp to match the TIMESTAMP column created for ENTRY_MODIFIED.
     */
    private final Field<Timestamp> modifiedField;
    private final Field<String> scopeField;

    SQLConfigStoreSchema(Table<Record> table, Field<String> keyField, 
            Field<String> valueField, Field<Timestamp> modifiedField, Field<String> scopeField) {
        this.table = table;
        this.keyField = keyField;
        this.valueField = valueField;
        this.modifiedField = modifiedField;
        this.scopeField = scopeField;
    }


    public Table<Record> getTable() {
        return table;
    }

    public Field<String> getKeyField() {
        return keyField;
    }

    public Field<String> getValueField() {
        return valueField;
    }

    public Field<Timestamp> getModifiedField() {
        return modifiedField;
    }

    public Field<String> getScopeField() {
        return scopeField;
    }

}
