/*
 * When Spring disposes this bean, it shuts down the whole embedded Derby system through the
 * shutdown URL. It does nothing when StackTraces reports an org.junit package. Shutdown errors are
 * logged, never rethrown.
 */
package beldetia.jchem.database.util;

import beldetia.jchem.ws2base.util.StackTraces;

import java.sql.DriverManager;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

/**
 * Manually shuts down the Apache Derby database instance.
 */
public class DerbyShutdownHelper implements DisposableBean {

    private static final Logger LOG = LoggerFactory.getLogger(DerbyShutdownHelper.class);

    //Derby return XJ015 SQL state when shutting down normally the database
    private static final String SHUTDOWN_CODE = "XJ015";

    @Override
    public void destroy() throws Exception {
        if (StackTraces.containsPackage("org.junit")) {
            LOG.info("Skipping Apache Derby shutdown in test framework...");
            return;
        }
        LOG.info("Shutting down Apache Derby instances...");
        try {
            // With no database name, this URL shuts down the whole Derby system. Derby reports a
            // normal shutdown by throwing an SQLException.
            DriverManager.getConnection("jdbc:derby:;shutdown=true");
        } catch (SQLException e) {
            // Only unexpected SQL states are logged, as warnings.
            if (! SHUTDOWN_CODE.equals(e.getSQLState())) {
                LOG.warn(e.getMessage());
            }
        }
    }

}
