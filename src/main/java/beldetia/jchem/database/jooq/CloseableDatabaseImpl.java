/*
 * Forwards jOOQ-meta Database calls to a database obtained from a supplier, and owns that
 * database's connection. refresh() fetches a replacement and closes the connection of the one it
 * replaces, while close() closes the current connection.
 */
package beldetia.jchem.database.jooq;

import com.google.common.base.Preconditions;

import java.sql.SQLException;

import org.jooq.DSLContext;
import org.jooq.util.Database;

class CloseableDatabaseImpl extends ForwardingDatabase implements CloseableDatabase {

    interface DatabaseSupplier {
        Database get() throws SQLException;
    }
    
    private final DatabaseSupplier databaseSupplier;
    private Database database;

    CloseableDatabaseImpl(DatabaseSupplier databaseSupplier) throws SQLException {
        super();
        Preconditions.checkNotNull(databaseSupplier, "Database supplier must be provided!");
        this.databaseSupplier = databaseSupplier;
        refresh();
        // The first refresh has no previous database, so nothing is closed during construction.
        Preconditions.checkNotNull(database, "Database initialization failed!");
    }

    @Override
    public void refresh() throws SQLException {
        // The old database is remembered before the swap. If the supplier throws or returns a
        // database without a connection, the field stays unchanged and the old connection stays
        // open.
        Database database = this.database;
        try {
            Database newDatabase = this.databaseSupplier.get();
            Preconditions.checkNotNull(newDatabase.getConnection(), "Connection must be present in Database!");
            this.database = newDatabase;
        } finally {
            try{
                if (database!=null && database!=this.database) {
                    close(database);
                }
            } catch (SQLException ex) {
                // close failures are ignored
            }

        }
    }

    @Override
    public void close() throws SQLException {
        close(database);
    }
    
    private static void close(Database database) throws SQLException {
        database.getConnection().close();
    }

    @Override
    protected Database delegate() {
        return database;
    }

    /**
     * Contexts made before a refresh keep using the old connection, which that refresh has closed.
     */
    @Override
    public DSLContext ctx() {
        return AutoDSL.using(database);
    }
    
}
