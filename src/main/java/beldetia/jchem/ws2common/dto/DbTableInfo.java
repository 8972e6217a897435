/*
 * Splits a table name that may carry a schema, and renders it back in the same dotted form.
 */
package beldetia.jchem.ws2common.dto;

/**
 * A database table name with its optional schema; a "schema.table" name carries its schema.
 */
public class DbTableInfo {

    private String dbSchemaName;
    private final String dbTableName;

    public DbTableInfo(String name) {
        // The last dot splits the name, so "A.B.T" gives schema "A.B" and table "T". With no dot,
        // dot is -1, so the whole name is the table and the schema is null.
        int dot = name.lastIndexOf('.');
        this.dbSchemaName = dot < 0 ? null : name.substring(0, dot);
        this.dbTableName = name.substring(dot + 1);
    }

    public String getDbSchemaName() {
        return dbSchemaName;
    }

    public void setDbSchemaName(String dbSchemaName) {
        this.dbSchemaName = dbSchemaName;
    }

    public String getDbTableName() {
        return dbTableName;
    }

    @Override
    public String toString() {
        return dbSchemaName == null ? dbTableName : dbSchemaName + "." + dbTableName;
    }
}
