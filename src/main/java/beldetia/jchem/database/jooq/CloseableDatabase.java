/*
 * Metadata view that owns its JDBC connection, can replace it through refresh(), and builds query
 * contexts.
 */
package beldetia.jchem.database.jooq;

import java.sql.SQLException;

import org.jooq.DSLContext;
import org.jooq.util.Database;

public interface CloseableDatabase extends Database, AutoCloseable {
    
    @Override
    void close() throws SQLException;
    void refresh() throws SQLException;
    DSLContext ctx();
    
}
