/*
 * Builds jOOQ table references from DbTableInfo descriptors and renders them as SQL text through a
 * given context.
 */
package beldetia.jchem.database.jooq;

import beldetia.jchem.ws2common.dto.DbTableInfo;

import org.jooq.DSLContext;
import org.jooq.Record;
import org.jooq.Table;
import org.jooq.impl.DSL;

public class JChemDSL extends AutoDSL {

    public static Table<Record> table(DbTableInfo dbTable) {
        // A null schema gives an unqualified name. For example, schema S and table T give the
        // qualified name S.T, which the context renders with its own quoting.
        if (dbTable.getDbSchemaName() != null) {
            return DSL.tableByName(dbTable.getDbSchemaName(), dbTable.getDbTableName());
        } else {
            return DSL.tableByName(dbTable.getDbTableName());
        }
    }

    public static String getTableSql(DbTableInfo dbTable, DSLContext ctx) {
        return ctx.render(table(dbTable));
    }

}
