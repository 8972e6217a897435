package beldetia.jchem.ws2base.util.database;

import java.sql.JDBCType;
import java.util.Arrays;
import java.util.Locale;

/**
 * The java.sql.Types codes and their names.
 */
public final class SqlTypes {

    private SqlTypes() {}

    public static int[] getSqlTypes() {
        // The codes are in JDBCType declaration order.
        return Arrays.stream(JDBCType.values()).mapToInt(JDBCType::getVendorTypeNumber).toArray();
    }

    /**
     * Case is ignored; an unknown name throws IllegalArgumentException.
     */
    public static int getSqlType(String name) {
        // Locale.ROOT keeps locale-specific case rules from changing the name; "varchar" gives
        // Types.VARCHAR.
        return JDBCType.valueOf(name.toUpperCase(Locale.ROOT)).getVendorTypeNumber();
    }

    /**
     * Meant for messages: an unknown code gives the number itself instead of failing.
     */
    public static String getTypeName(int sqlType) {
        try {
            return JDBCType.valueOf(sqlType).getName();
        } catch (IllegalArgumentException e) {
            return String.valueOf(sqlType);
        }
    }

    /**
     * The plain JDBC name, such as VARCHAR or TIMESTAMP, which Liquibase's DataTypeFactory
     * recognizes.
     */
    public static String getUnifiedTypeName(int sqlType) {
        // Unlike getTypeName, an unknown code throws IllegalArgumentException here.
        return JDBCType.valueOf(sqlType).getName();
    }
}
