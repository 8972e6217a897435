/*
 * Lists the view, table or synonym names in a schema through JDBC DatabaseMetaData. Each public
 * list method passes one object type to listDatabaseObjectsOfType. That method asks
 * getTableMetadata for every name matching "%" as an unquoted identifier, then collects the
 * TABLE_NAME column into an immutable list. getTableMetadata first matches the case of catalog,
 * schema and pattern to how the driver says it stores identifiers. It then reads the JDBC result
 * set into a jOOQ Result through AutoDSL.
 */
package beldetia.jchem.database.util;

import beldetia.jchem.database.jooq.AutoDSL;

import com.google.common.collect.ImmutableList;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.jooq.Record;
import org.jooq.Result;

public final class DbMetaDataHelper {

    private DbMetaDataHelper() {}

    /**
     * Null passes through unchanged, so a null catalog or schema still means "do not narrow the
     * search" to getTables.
     */
    private static String toUpperCase(final String s) {
        return s == null ? null : s.toUpperCase();
    }

    private static String toLowerCase(final String s) {
        return s == null ? null : s.toLowerCase();
    }

    /**
     * Obtaining database table metadata in a compatible action handling lower and upper case as
     * it is described in {@link java.sql.DatabaseMetaData}'s documentation.
     */
    private static Result<Record> getTableMetadata(final Connection connection, final String tableNamePattern, final String schema,
                                                   final String catalog, final boolean isQuoted, final String types[]) throws SQLException {
        final DatabaseMetaData meta = connection.getMetaData();
        ResultSet rs = null;
        try {
            // Drivers that keep quoted identifiers in mixed case match them exactly as given.
            if (isQuoted && meta.storesMixedCaseQuotedIdentifiers()) {
                rs = meta.getTables(catalog, schema, tableNamePattern, types);
            } else if (isQuoted && meta.storesUpperCaseQuotedIdentifiers() || !isQuoted && meta.storesUpperCaseIdentifiers()) {
                rs = meta.getTables(toUpperCase(catalog), toUpperCase(schema), toUpperCase(tableNamePattern), types);
            } else if (isQuoted && meta.storesLowerCaseQuotedIdentifiers() || !isQuoted && meta.storesLowerCaseIdentifiers()) {
                rs = meta.getTables(toLowerCase(catalog), toLowerCase(schema), toLowerCase(tableNamePattern), types);
            } else {
                // If the driver reports none of these storage cases, the names are sent unchanged.
                rs = meta.getTables(catalog, schema, tableNamePattern, types);
            }
            // fetch reads every row into memory before the finally block closes the result set.
            return AutoDSL.using(connection).fetch(rs);
        } finally {
            // Runs even when getTables or fetch throws, so the result set is not left open.
            if (rs != null) rs.close();
        }
    }

    /**
     * Returns the list of <b>unquoted</b> view names in the given schema.
     */
    public static List<String> listViews(final Connection connection, final String schema) throws SQLException {
        return listDatabaseObjectsOfType(connection, schema, "VIEW");
    }

    /**
     * Returns the list of <b>unquoted</b> table names in the given schema.
     */
    public static List<String> listTables(final Connection connection, final String schema) throws SQLException {
        return listDatabaseObjectsOfType(connection, schema, "TABLE");
    }

    /**
     * Returns the list of <b>unquoted</b> synonym names in the given schema.
     */
    public static List<String> listSynonyms(final Connection connection, final String schema) throws SQLException {
        return listDatabaseObjectsOfType(connection, schema, "SYNONYM");
    }

    private static List<String> listDatabaseObjectsOfType(final Connection connection, final String schema,
       final String type) throws SQLException {
        // "%" matches every name, and a null catalog does not narrow the search. Passing false
        // treats the schema as unquoted, so it is case-converted.
        final Result<Record> objects = getTableMetadata(connection, "%", schema, null, false, new String[]{ type });
        final ImmutableList.Builder<String> result = ImmutableList.builder();
        for (final Record object : objects) {
            // TABLE_NAME is the standard getTables column that holds the object's name.
            result.add(object.getValue("TABLE_NAME", String.class));
        }
        return result.build();

    }
}
