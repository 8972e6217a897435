/*
 * Maps the integer SQL type codes known to SqlTypes onto Liquibase data types and renders them as
 * uppercase SQL type strings for a given database. A type code becomes a unified name via
 * SqlTypes, and one shared, lazily created DataTypeFactory resolves that name. The getSQLType
 * overloads chain from type code to LiquibaseDataType, add optional parameters and then render,
 * while guessSQLType picks a type code from a Java class and feeds it into that chain.
 */
package beldetia.jchem.database.liquibase;

import beldetia.jchem.ws2base.util.database.SqlTypes;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableSet;

import java.sql.Types;
import java.util.Date;
import java.util.Set;

import liquibase.database.Database;
import liquibase.datatype.DataTypeFactory;
import liquibase.datatype.LiquibaseDataType;
import liquibase.datatype.core.UnknownType;

public final class LiquibaseDataTypeHelper {

	private LiquibaseDataTypeHelper() {
	}

	/**
	 * Memoized so DataTypeFactory.getInstance runs once, on the first get(), and every later call
	 * from any thread gets that same factory.
	 */
	private static final Supplier<DataTypeFactory> THREAD_SAFE_SINGLETON_TYPE_FACTORY;

	static {
		THREAD_SAFE_SINGLETON_TYPE_FACTORY = Suppliers.memoize(DataTypeFactory::getInstance);
	}

	public static Set<Integer> getSupportedTypeIds() {
		final ImmutableSet.Builder<Integer> resultBuilder = ImmutableSet.builder();
		for (int type : SqlTypes.getSqlTypes()) {
			// The database is null here, so a code counts as supported whenever Liquibase
			// recognises its unified name at all, without the per-database supports check done in
			// getLiquibaseDataType.
			LiquibaseDataType liquibaseDataType = THREAD_SAFE_SINGLETON_TYPE_FACTORY.get().fromDescription(SqlTypes.getUnifiedTypeName(type), null);
			if (liquibaseDataType instanceof UnknownType) {
				continue;
			}
			resultBuilder.add(type);
		}
		return resultBuilder.build();
	}

	public static LiquibaseDataType getLiquibaseDataType(final Database database, final int type) {
		final String unifiedTypeName = SqlTypes.getUnifiedTypeName(type);
		final LiquibaseDataType liquibaseDataType = THREAD_SAFE_SINGLETON_TYPE_FACTORY.get().fromDescription(unifiedTypeName, database);
		if (liquibaseDataType instanceof UnknownType) {
			throw new IllegalStateException("Type is unknown for Liquibase: " + unifiedTypeName);
		}
		if (!liquibaseDataType.supports(database)) {
			throw new IllegalStateException("Type is unsupported in " + database.getDatabaseProductName() + ": " + unifiedTypeName);
		}
		return liquibaseDataType;
	}

	/**
	 * Get the type for the call from the database
	 *
	 * @param type one of SqlTypes types
	 * @param parameters optional parameters for the type. It accepts any object
	 * but it toString()-s it later.
	 */
	public static String getSQLType(final Database database, final int type, final Object... parameters) {
		final LiquibaseDataType liquibaseDataType = getLiquibaseDataType(database, type);
		if (liquibaseDataType == null) {
			return null;
		}

		return getSQLType(database, liquibaseDataType, parameters);
	}

	/**
	 * Get the type for the call from the database
	 *
	 * @param parameters optional parameters for the type. It accepts any object
	 * but it toString()-s it later.
	 */
	public static String getSQLType(final Database database, final LiquibaseDataType type, final Object... parameters) {
		// Parameters are added onto the passed type object itself; a null element is added as a
		// null parameter rather than as the string "null".
		if (parameters != null) {
			for (Object param : parameters) {
				type.addParameter(param == null ? null : param.toString());
			}
		}
		return getSQLType(database, type);
	}

	public static String getSQLType(final Database database, final LiquibaseDataType type) {
		return type.toDatabaseDataType(database).toSql().toUpperCase();
	}

	public static String guessSQLType(final Database db, final Class<?> valueClass) {
		final String type;
		// Checks run in this order and stop at the first match; java.sql.Timestamp subclasses
		// java.util.Date and so maps to TIMESTAMP, while Long or String fall through to VARCHAR
		// with the single parameter 256, rendered in uppercase.
		if (Integer.class.isAssignableFrom(valueClass) || int.class.isAssignableFrom(valueClass)) {
			type = getSQLType(db, Types.INTEGER);
		} else if (Boolean.class.isAssignableFrom(valueClass) || boolean.class.isAssignableFrom(valueClass)) {
			type = getSQLType(db, Types.BOOLEAN);
		} else if (Double.class.isAssignableFrom(valueClass) || double.class.isAssignableFrom(valueClass)) {
			type = getSQLType(db, Types.DOUBLE);
		} else if (Float.class.isAssignableFrom(valueClass) || float.class.isAssignableFrom(valueClass)) {
			type = getSQLType(db, Types.FLOAT);
		} else if (Date.class.isAssignableFrom(valueClass)) {
			type = getSQLType(db, Types.TIMESTAMP);
		} else {
			type = getSQLType(db, Types.VARCHAR, 256);
		}
		return type;
	}

}
