/*
 * Builds a jOOQ table reference from a DbTableInfo, qualifying the table name with the schema only
 * when a schema name is set.
 */
package beldetia.jchem.webservice2.util;

import beldetia.jchem.ws2common.dto.DbTableInfo;

import org.jooq.Record;
import org.jooq.Table;
import org.jooq.impl.DSL;

public class JChemDSL {

    public static Table<Record> table(DbTableInfo dbTable) {
        if (dbTable.getDbSchemaName() != null) {
            return DSL.tableByName(dbTable.getDbSchemaName(), dbTable.getDbTableName());
        } else {
            return DSL.tableByName(dbTable.getDbTableName());
        }
    }

}
