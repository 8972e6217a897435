/*
 * Sorts Liquibase data types into textual, numeric, date and boolean families using instanceof
 * checks. isAssignable builds on those families to decide whether a value of one type can be
 * stored in a column of another. Because the checks are subclass tests, a subclass of a listed
 * type counts as that type.
 */
package beldetia.jchem.webservice2.util;

import liquibase.datatype.LiquibaseDataType;
import liquibase.datatype.core.BigIntType;
import liquibase.datatype.core.BlobType;
import liquibase.datatype.core.BooleanType;
import liquibase.datatype.core.CharType;
import liquibase.datatype.core.ClobType;
import liquibase.datatype.core.DateTimeType;
import liquibase.datatype.core.DateType;
import liquibase.datatype.core.DecimalType;
import liquibase.datatype.core.DoubleType;
import liquibase.datatype.core.FloatType;
import liquibase.datatype.core.IntType;
import liquibase.datatype.core.TimestampType;
import liquibase.datatype.core.VarcharType;

public class LiquibaseDataTypeHelper {

    /**
     * Helper to check if an LB data type is assignable to an other LB datatype by value
     * <ol>
     * <li>if the {@code to} parameter has a textual type, everything can be set</li>
     * <li>if both types are numerical {integers, floates} they can be assigned</li>
     * <li>if both types are date types, they can be assigned</li>
     * <li>if both types are boolean, they can be assigned</li>
     * </ol>
     */
    public static boolean isAssignable(LiquibaseDataType from, LiquibaseDataType to) {
        // The target is checked for text first, so any source goes into a textual column, even a
        // BLOB. Otherwise both sides must share a family: DateType into TimestampType is true,
        // VARCHAR into IntType is false, and IntType into BooleanType is false.
        if (isTextual(to)) {
            return true;
        } else if (isNumber(from) && isNumber(to)) {
            return true;
        } else if (isDateType(from) && isDateType(to)) {
            return true;
        } else if (isBoolean(from) && isBoolean(to)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only IntType and BigIntType count as integers, and DoubleType, FloatType and DecimalType as
     * floating point. SmallIntType and TinyIntType are in no family, so isAssignable accepts them
     * only into a textual target.
     */
    public static boolean isNumber(LiquibaseDataType type) {
        return isIntegerNumber(type) || isFloatingPointNumber(type);
    }

    public static boolean isIntegerNumber(LiquibaseDataType type) {
        return isInt(type) || isBigInt(type);
    }

    public static boolean isFloatingPointNumber(LiquibaseDataType type) {
        return isDouble(type) || isFloat(type) || isDecimal(type);
    }

    /**
     * Textual means varchar, char or clob; these are the targets that accept any source in
     * isAssignable.
     */
    public static boolean isTextual(LiquibaseDataType type) {
        return isVarchar(type) || isChar(type) || isClob(type);
    }

    /**
     * Timestamp, date and datetime types are all one family, so any of them can be assigned to any
     * other.
     */
    public static boolean isDateType(LiquibaseDataType type) {
        return isTimeStamp(type) || isDate(type) || isDateTime(type);
    }

    public static boolean isDouble(LiquibaseDataType type) {
        return type instanceof DoubleType;
    }

    public static boolean isBigInt(LiquibaseDataType type) {
        return type instanceof BigIntType;
    }

    public static boolean isBlob(LiquibaseDataType type) {
        return type instanceof BlobType;
    }

    public static boolean isBoolean(LiquibaseDataType type) {
        return type instanceof BooleanType;
    }

    public static boolean isChar(LiquibaseDataType type) {
        return type instanceof CharType;
    }

    public static boolean isClob(LiquibaseDataType type) {
        return type instanceof ClobType;
    }

    public static boolean isDateTime(LiquibaseDataType type) {
        return type instanceof DateTimeType;
    }

    public static boolean isDate(LiquibaseDataType type) {
        return type instanceof DateType;
    }

    public static boolean isDecimal(LiquibaseDataType type) {
        return type instanceof DecimalType;
    }

    public static boolean isFloat(LiquibaseDataType type) {
        return type instanceof FloatType;
    }

    public static boolean isInt(LiquibaseDataType type) {
        return type instanceof IntType;
    }

    public static boolean isTimeStamp(LiquibaseDataType type) {
        return type instanceof TimestampType;
    }

    public static boolean isVarchar(LiquibaseDataType type) {
        return type instanceof VarcharType;
    }

}
