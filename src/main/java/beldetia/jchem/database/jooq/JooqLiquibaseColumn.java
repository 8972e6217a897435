/*
 * Pairs a Liquibase column with a jOOQ field named after it. The field is typed from the column's
 * numeric data type id when one is present, and untyped otherwise.
 */
package beldetia.jchem.database.jooq;

import liquibase.database.Database;
import liquibase.structure.core.Column;

import org.jooq.DataType;
import org.jooq.Field;
import org.jooq.impl.DSL;

public class JooqLiquibaseColumn {
    private final Field<?> jooqField;
    private final Column liquibaseColumn;

    public JooqLiquibaseColumn(Database db, Column liquibaseColumn) {
        this.liquibaseColumn = liquibaseColumn;
        DataType<?> jooqType = convertType(db, liquibaseColumn.getType());
        if (jooqType != null) {
            jooqField = DSL.fieldByName(jooqType, liquibaseColumn.getName());
        } else {
            jooqField = DSL.fieldByName(liquibaseColumn.getName());
        }
    }

    private static DataType<?> convertType(Database db, liquibase.structure.core.DataType type) {
        // A column without a type id gets an untyped field. An id with no jOOQ mapping throws
        // IllegalStateException, which propagates out of the constructor.
        if (type.getDataTypeId() != null) {
            return JooqDataTypeHelper.getJooqDataType(type.getDataTypeId().intValue());
        }
        return null;
    }

    public Field<?> getJooqField() {
        return jooqField;
    }

    public Column getLiquibaseColumn() {
        return liquibaseColumn;
    }
}
