/*
 * Callback that returns a key-to-value map, read through a supplied jOOQ DSLContext.
 */
package beldetia.jchem.database.configstore;

import java.util.Map;

import org.jooq.DSLContext;

interface OldValuesProvider {

    Map<String, String> getOldValues(DSLContext dslContext);
}
