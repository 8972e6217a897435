/*
 * Pairs a Liquibase column with a jOOQ field of the same name, and holds static conversions
 * between java.sql.Types codes, jOOQ data types and Liquibase data types. The constructor maps the
 * column's JDBC type id to a jOOQ DataType so the field is typed. getSQLType runs the other way,
 * from a Types code through the jOOQ type name to a Liquibase type and then to SQL text for a
 * given database. Unmapped codes throw IllegalStateException rather than returning null.
 */
package beldetia.jchem.webservice2.util;

import static org.jooq.impl.SQLDataType.*;

import java.sql.Types;

import liquibase.database.Database;
import liquibase.datatype.DataTypeFactory;
import liquibase.datatype.LiquibaseDataType;
import liquibase.datatype.core.BigIntType;
import liquibase.datatype.core.BlobType;
import liquibase.datatype.core.BooleanType;
import liquibase.datatype.core.CharType;
import liquibase.datatype.core.ClobType;
import liquibase.datatype.core.DateType;
import liquibase.datatype.core.DecimalType;
import liquibase.datatype.core.DoubleType;
import liquibase.datatype.core.FloatType;
import liquibase.datatype.core.IntType;
import liquibase.datatype.core.NCharType;
import liquibase.datatype.core.NVarcharType;
import liquibase.datatype.core.SmallIntType;
import liquibase.datatype.core.TimeType;
import liquibase.datatype.core.TimestampType;
import liquibase.datatype.core.TinyIntType;
import liquibase.datatype.core.VarcharType;
import liquibase.structure.core.Column;

import org.jooq.DataType;
import org.jooq.Field;
import org.jooq.impl.DSL;

public class JooqLiquibaseColumn {

    private final Field<?> jooqField;

    private final Column liquibaseColumn;

    /**
     * A column without a JDBC type id gets an untyped field; a type id that is present but
     * unmapped throws from getJooqDataType, so construction fails.
     */
    public JooqLiquibaseColumn(Database db, Column liquibaseColumn) {
        this.liquibaseColumn = liquibaseColumn;
        DataType<?> jooqType = convertType(db, liquibaseColumn.getType());
        if (jooqType != null) {
            jooqField = DSL.fieldByName(jooqType, liquibaseColumn.getName());
        } else {
            jooqField = DSL.fieldByName(liquibaseColumn.getName());
        }
    }

    /**
     * Returns null only when the type id is missing; the null check also keeps the Integer from
     * being unboxed in the switch below, which would throw NullPointerException.
     */
    private static DataType<?> convertType(Database db, liquibase.structure.core.DataType type) {
        if (type.getDataTypeId() != null) {
            return getJooqDataType(type.getDataTypeId());
        } else {
            return null;
        }
    }

    /**
     * Each case returns the SQLDataType constant of the same name; codes with no case, such as
     * Types.ARRAY or Types.STRUCT, fall through to the exception.
     */
    public static DataType<?> getJooqDataType(Integer type) {
        // maps java.sql.Types codes to jOOQ data types
        switch (type) {
            case Types.BIGINT:
                return BIGINT;
            case Types.BINARY:
                return BINARY;
            case Types.BIT:
                return BIT;
            case Types.BLOB:
                return BLOB;
            case Types.BOOLEAN:
                return BOOLEAN;
            case Types.CHAR:
                return CHAR;
            case Types.CLOB:
                return CLOB;
            case Types.DATE:
                return DATE;
            case Types.DECIMAL:
                return DECIMAL;
            case Types.DOUBLE:
                return DOUBLE;
            case Types.FLOAT:
                return FLOAT;
            case Types.INTEGER:
                return INTEGER;
            case Types.LONGNVARCHAR:
                return LONGNVARCHAR;
            case Types.LONGVARBINARY:
                return LONGVARBINARY;
            case Types.LONGVARCHAR:
                return LONGVARCHAR;
            case Types.NCHAR:
                return NCHAR;
            case Types.NCLOB:
                return NCLOB;
            case Types.NUMERIC:
                return NUMERIC;
            case Types.NVARCHAR:
                return NVARCHAR;
            case Types.OTHER:
                return OTHER;
            case Types.REAL:
                return REAL;
            case Types.SMALLINT:
                return SMALLINT;
            case Types.TIME:
                return TIME;
            case Types.TIMESTAMP:
                return TIMESTAMP;
            case Types.TINYINT:
                return TINYINT;
            case Types.VARBINARY:
                return VARBINARY;
            case Types.VARCHAR:
                return VARCHAR;
        }
        throw new IllegalStateException("unhandled conversion from sql type: " + type);
    }

    /**
     * Goes through jOOQ's type name, not the code itself: Types.VARCHAR becomes jOOQ VARCHAR,
     * whose type name DataTypeFactory parses into a Liquibase type for the given database.
     * Unmapped codes throw before Liquibase is reached.
     */
    public static LiquibaseDataType getLiquibaseDataType(Database database, int type) {
        return DataTypeFactory.getInstance().fromDescription(getJooqDataType(type).getTypeName(), database);
    }

    /**
     * Maps codes straight to Liquibase type classes but covers fewer codes than getJooqDataType;
     * BINARY, BIT, NUMERIC, REAL and the LONG types, among others, throw here.
     */
    @Deprecated
    public static LiquibaseDataType convertLiquibase_deprecated(Database database, int type) {
        switch (type) {
            case Types.BIGINT:
                return new BigIntType();
            case Types.BLOB:
                return new BlobType();
            case Types.BOOLEAN:
                return new BooleanType();
            case Types.CHAR:
                return new CharType();
            case Types.CLOB:
                return new ClobType();
            case Types.DATE:
                return new DateType();
            case Types.DECIMAL:
                return new DecimalType();
            case Types.DOUBLE:
                return new DoubleType();
            case Types.FLOAT:
                return new FloatType();
            case Types.INTEGER:
                return new IntType();
            case Types.NCHAR:
                return new NCharType();
            case Types.NVARCHAR:
                return new NVarcharType();
            case Types.SMALLINT:
                return new SmallIntType();
            case Types.TIME:
                return new TimeType();
            case Types.TIMESTAMP:
                return new TimestampType();
            case Types.TINYINT:
                return new TinyIntType();
            case Types.VARCHAR:
                return new VarcharType();
        }
        throw new IllegalStateException("unhandled liquibase conversion from sql type: " + type);
    }

    public static String getSQLType(Database database, int typeId, Object... parameters) {
        return getSQLType(database, getLiquibaseDataType(database, typeId), parameters);
    }

    /**
     * Only the first two parameters are used, each added as a string with toString, so a null
     * entry throws NullPointerException; e.g. (db, Types.VARCHAR, 255) adds "255" before the type
     * is rendered for that database.
     */
    public static String getSQLType(Database database, LiquibaseDataType type, Object... parameters) {
        if (parameters.length > 0) {
            type.addParameter(parameters[0].toString());
        }
        if (parameters.length > 1) {
            type.addParameter(parameters[1].toString());
        }
        return type.toDatabaseDataType(database).toSql();
    }

    public Field<?> getJooqField() {
        return jooqField;
    }

    public Column getLiquibaseColumn() {
        return liquibaseColumn;
    }

}
