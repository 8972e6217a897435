/*
 * Checks that isAssignable accepts pairs of Liquibase types from the same value group: blob with
 * clob, int with decimal, date with timestamp, and a type with itself. It rejects pairs across
 * groups, such as varchar with int.
 */
package beldetia.jchem.webservice2.util;

import static beldetia.jchem.webservice2.util.LiquibaseDataTypeHelper.isAssignable;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import liquibase.datatype.core.BlobType;
import liquibase.datatype.core.BooleanType;
import liquibase.datatype.core.ClobType;
import liquibase.datatype.core.DateType;
import liquibase.datatype.core.DecimalType;
import liquibase.datatype.core.IntType;
import liquibase.datatype.core.TimeType;
import liquibase.datatype.core.TimestampType;
import liquibase.datatype.core.VarcharType;

import org.junit.jupiter.api.Test;

class LiquibaseDataTypeHelperTest {

    @Test
    void assignableByValueGroup() {
        assertTrue(isAssignable(new BlobType(), new ClobType()));
        assertTrue(isAssignable(new IntType(), new DecimalType()));
        assertTrue(isAssignable(new DateType(), new TimestampType()));
        assertTrue(isAssignable(new BooleanType(), new BooleanType()));
        assertFalse(isAssignable(new VarcharType(), new IntType()));
        // Time and timestamp are both temporal, yet this pair is expected to be rejected.
        assertFalse(isAssignable(new TimeType(), new TimestampType()));
    }
}
