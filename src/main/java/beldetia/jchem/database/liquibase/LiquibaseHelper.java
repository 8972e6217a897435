/*
 * Builds Liquibase Change objects for table, column and sequence DDL and runs them directly
 * against a Database, and offers a lock handle over the Liquibase changelog lock. Most operations
 * come in pairs: one overload only configures and returns the Change, the other passes that Change
 * to executeStatements. A JDBC Connection is turned into a Database through one shared, lazily
 * created DatabaseFactory. The DbLock from dbLock force-releases locks that are all older than an
 * expiry age before waiting for the lock, and callers pair lock() with a later releaseLock().
 */
package beldetia.jchem.database.liquibase;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import liquibase.change.AddColumnConfig;
import liquibase.change.Change;
import liquibase.change.ColumnConfig;
import liquibase.change.core.AddColumnChange;
import liquibase.change.core.CreateTableChange;
import liquibase.change.core.DropColumnChange;
import liquibase.change.core.DropSequenceChange;
import liquibase.change.core.DropTableChange;
import liquibase.change.core.ModifyDataTypeChange;
import liquibase.change.core.RenameColumnChange;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;
import liquibase.exception.LockException;
import liquibase.lockservice.DatabaseChangeLogLock;
import liquibase.lockservice.LockService;
import liquibase.lockservice.LockServiceFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LiquibaseHelper {

	private LiquibaseHelper() {
	}

	private static final Logger LOG = LoggerFactory.getLogger(LiquibaseHelper.class);

	/**
	 * Memoized so DatabaseFactory.getInstance runs once, on first use, and all threads then share
	 * that factory.
	 */
	private static final Supplier<DatabaseFactory> THREAD_SAFE_SINGLETON_DB_FACTORY;

	static {
		THREAD_SAFE_SINGLETON_DB_FACTORY = Suppliers.memoize(DatabaseFactory::getInstance);
	}

	/**
	 * Default expiry age of 120 seconds, used by the dbLock overloads that take no expiry
	 * argument.
	 */
	private static final int DEFAULT_LOCK_EXPIRE_SECONDS = 2 * 60;

	/**
	 * Tries to find a {@link Database} implementation for a given
	 * {@link Connection}.
	 *
	 * @see DatabaseFactory#findCorrectDatabaseImplementation(liquibase.database.DatabaseConnection)
	 */
	public static Database findCorrectDatabaseImplementation(final Connection connection) throws DatabaseException, SQLException {
		// The auto-commit flag is captured before Liquibase wraps the connection and put back in
		// finally, so the caller's connection keeps the setting it came in with whether detection
		// succeeds or throws.
		final boolean autoCommit = connection.getAutoCommit();
		try {
			return THREAD_SAFE_SINGLETON_DB_FACTORY.get().findCorrectDatabaseImplementation(new JdbcConnection(connection));
		} finally {
			connection.setAutoCommit(autoCommit);
		}
	}

	public static void createTable(final Database database, final String schemaName, final String tableName, final List<ColumnConfig> columns) throws LiquibaseException {
		executeStatements(database, createTable(schemaName, tableName, columns));
	}

	public static void createTable(final Database database, final String schemaName, final String tableName, final ColumnConfig... columns) throws LiquibaseException {
		executeStatements(database, createTable(schemaName, tableName, Arrays.asList(columns)));
	}

	public static void dropTable(final Database database, final String schemaName, final String tableName,
			final boolean cascadeConstraints) throws LiquibaseException {
		executeStatements(database, dropTable(schemaName, tableName, cascadeConstraints));
	}

	public static void dropSequence(final Database database, final String schemaName, final String sequenceName) throws LiquibaseException {
		executeStatements(database, dropSequence(schemaName, sequenceName));
	}

	/**
	 * With cascadeConstraints true the drop also removes constraints that depend on the table, on
	 * databases that support it.
	 */
	public static DropTableChange dropTable(final String schemaName, final String tableName, final boolean cascadeConstraints) {
		final DropTableChange dropTable = new DropTableChange();
		dropTable.setSchemaName(schemaName);
		dropTable.setTableName(tableName);
		dropTable.setCascadeConstraints(cascadeConstraints);
		return dropTable;
	}

	public static DropSequenceChange dropSequence(final String schemaName, final String sequenceName) {
		final DropSequenceChange dropSequence = new DropSequenceChange();
		dropSequence.setSchemaName(schemaName);
		dropSequence.setSequenceName(sequenceName);
		return dropSequence;
	}

	public static CreateTableChange createTable(final String schemaName,
			final String tableName, final List<ColumnConfig> columns) {
		// An empty column list fails with IllegalArgumentException before any Change is built; a
		// null list fails with a NullPointerException on isEmpty.
		Preconditions.checkArgument(!columns.isEmpty(), "At least one column must be defined for new table: " + tableName);

		final CreateTableChange createTable = new CreateTableChange();
		createTable.setSchemaName(schemaName);
		createTable.setTableName(tableName);
		for (ColumnConfig column : columns) {
			createTable.addColumn(column);
		}
		return createTable;
	}

	public static void addColumn(final Database database, final String schemaName,
			final String tableName, final String columnName, final String columnType) throws LiquibaseException {
		executeStatements(database, addColumn(schemaName, tableName, columnName, columnType));
	}

	public static AddColumnChange addColumn(final String schemaName,
			final String tableName, final String columnName, final String columnType) {
		final AddColumnChange addColumn = new AddColumnChange();
		addColumn.setSchemaName(schemaName);
		addColumn.setTableName(tableName);
		// The column carries only a name and a type string; nullability, defaults and constraints
		// are left unset.
		addColumn.addColumn(createColumn(columnName, columnType));
		return addColumn;
	}

	public static AddColumnConfig createColumn(final String columnName, final String columnType) {
		final AddColumnConfig col = new AddColumnConfig();
		col.setName(columnName);
		col.setType(columnType);
		return col;
	}

	public static void dropColumn(final Database database, final String schemaName,
			final String tableName, final String columnName) throws LiquibaseException {
		executeStatements(database, dropColumn(schemaName, tableName, columnName));
	}

	public static DropColumnChange dropColumn(final String schemaName,
			final String tableName, final String columnName) {
		final DropColumnChange dropColumn = new DropColumnChange();
		dropColumn.setSchemaName(schemaName);
		dropColumn.setTableName(tableName);
		dropColumn.setColumnName(columnName);
		return dropColumn;
	}

	public static void renameColumn(final Database database, final String schemaName,
			final String tableName, final String oldColumnName, final String newColumnName,
			final String columnDataType) throws LiquibaseException {
		executeStatements(database, renameColumn(schemaName, tableName, oldColumnName, newColumnName, columnDataType));
	}

	public static RenameColumnChange renameColumn(final String schemaName,
			final String tableName, final String oldColumnName, final String newColumnName,
			final String columnDataType) {
		final RenameColumnChange renameColumn = new RenameColumnChange();
		renameColumn.setSchemaName(schemaName);
		renameColumn.setTableName(tableName);
		renameColumn.setOldColumnName(oldColumnName);
		renameColumn.setNewColumnName(newColumnName);
		// The data type is passed on as given, since some databases need the column's type to
		// write a rename statement.
		renameColumn.setColumnDataType(columnDataType);
		return renameColumn;
	}

	public static void modifyDataType(final Database database, final String schemaName,
			final String tableName, final String columnName, final String newDataType) throws LiquibaseException {
		executeStatements(database, modifyDataType(schemaName, tableName, columnName, newDataType));
	}

	public static ModifyDataTypeChange modifyDataType(final String schemaName,
			final String tableName, final String columnName, final String newDataType) {
		final ModifyDataTypeChange modifyDataType = new ModifyDataTypeChange();
		modifyDataType.setSchemaName(schemaName);
		modifyDataType.setTableName(tableName);
		modifyDataType.setColumnName(columnName);
		modifyDataType.setNewDataType(newDataType);
		return modifyDataType;
	}

	public static void executeStatements(final Database database, final Change change) throws LiquibaseException {
		// Runs the Change with no changelog and an empty list of SQL visitors, so the SQL
		// Liquibase generates for this database is executed unchanged.
		database.executeStatements(change, null, Lists.newArrayList());
	}

	private static boolean isLockExpired(final LockService lockService, final int lockExpireSeconds) throws LockException {
		final DatabaseChangeLogLock[] locks = lockService.listLocks();

		// No listed locks means nothing to expire, so false is returned and lock() goes straight
		// to waiting.
		if (locks == null || locks.length == 0) {
			return false;
		}

		// expired only if every lock was granted before the threshold
		DatabaseChangeLogLock lock;
		// The threshold is now minus the expiry age: with 120 seconds, a lock granted 3 minutes
		// ago is before it and counts as expired, while one granted 1 minute ago is after it and
		// returns false at once.
		final Calendar lockThreshold = Calendar.getInstance();
		lockThreshold.add(Calendar.SECOND, -lockExpireSeconds);
		for (int i = 0; i < locks.length; i++) {
			lock = locks[i];
			if (lock.getLockGranted().after(lockThreshold.getTime())) {
				// one of the lock is still not expired
				return false;
			}
		}

		return true;
	}

	public static DbLock dbLock(final Connection connection) throws DatabaseException, SQLException {
		return dbLock(connection, DEFAULT_LOCK_EXPIRE_SECONDS);
	}

	public static DbLock dbLock(final Connection connection, final int lockExpireSeconds) throws DatabaseException, SQLException {
		// The Database is resolved from the connection once, when the handle is made, not on each
		// lock() call.
		return dbLock(findCorrectDatabaseImplementation(connection), lockExpireSeconds);
	}

	public static DbLock dbLock(final Database database) {
		return dbLock(database, DEFAULT_LOCK_EXPIRE_SECONDS);
	}

	public static DbLock dbLock(final Database database, final int lockExpireSeconds) {
		return new DbLock() {
			@Override
			public void lock() throws LockException, DatabaseException {
				// The lock service is fetched from the factory on every call rather than kept in
				// the handle.
				final LockService lockService = LockServiceFactory.getInstance().getLockService(database);
				if (isLockExpired(lockService, lockExpireSeconds)) {
					LOG.info("Releasing expired locks...");
					// A failed forced release is only logged; waitForLock still runs and then
					// waits on, or fails on, whatever lock remains.
					try {
						lockService.forceReleaseLock();
					} catch (LockException e) {
						LOG.error("Could not release expired db lock!", e);
					}
				}
				lockService.waitForLock();
			}

			@Override
			public void releaseLock() {
				// Release failures are logged and swallowed, so this method does not throw
				// LockException and can sit in a finally block without masking an earlier
				// exception.
				try {
					LockServiceFactory.getInstance().getLockService(database).releaseLock();
				} catch (LockException e) {
					LOG.error("Could not release lock!", e);
				}
			}

		};
	}

	/**
	 * Handle over the Liquibase changelog lock for one Database, created by the dbLock factory
	 * methods.
	 */
	public static interface DbLock {

		void lock() throws LockException, DatabaseException;

		void releaseLock();

	}

}
