/*
 * Tests the mapping between java.sql.Types codes and jOOQ data types: both directions, refusal of
 * unmapped codes or of Java classes the type does not fit, and precision and scale read from a
 * real column.
 */
package beldetia.jchem.database.jooq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import beldetia.jchem.TestDatabases;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Types;

import javax.sql.DataSource;

import org.jooq.DataType;
import org.jooq.impl.SQLDataType;
import org.jooq.util.Database;
import org.junit.jupiter.api.Test;

class JooqDataTypeHelperTest {

    private static final DataSource DS = TestDatabases.dataSource("jooqtypes");

    @Test
    void mapsTypeIdsBothWays() {
        assertSame(SQLDataType.VARCHAR, JooqDataTypeHelper.getJooqDataType(Types.VARCHAR));
        // The second argument is the Java class the type must fit; TIMESTAMP is accepted for
        // java.util.Date.
        assertSame(SQLDataType.TIMESTAMP, JooqDataTypeHelper.getJooqDataType(Types.TIMESTAMP, java.util.Date.class));
        assertEquals(Types.CLOB, JooqDataTypeHelper.getSqlTypeId(JooqDataTypeHelper.getJooqDataType(Types.CLOB)));
    }

    @Test
    void refusesUnmappedAndNotAssignableTypes() {
        assertThrows(IllegalStateException.class, () -> JooqDataTypeHelper.getJooqDataType(Types.ARRAY));
        // INTEGER cannot serve String, so this request is refused.
        assertThrows(IllegalStateException.class, () -> JooqDataTypeHelper.getJooqDataType(Types.INTEGER, String.class));
    }

    @Test
    void columnTypeKeepsPrecisionAndScale() throws Exception {
        TestDatabases.execute(DS, "CREATE TABLE PRICES (AMOUNT DECIMAL(10, 2))");
        try (Connection conn = DS.getConnection()) {
            Database db = AutoDSL.getDatabaseForConnection(conn);
            // The type comes from the column metadata, so DECIMAL(10, 2) must keep precision 10
            // and scale 2 and map to BigDecimal.
            DataType<?> type = JooqDataTypeHelper.getJooqDataType(
                    JooqMetaHelper.getColumn(db, null, "PRICES", "AMOUNT").getType());
            assertEquals(BigDecimal.class, type.getType());
            assertEquals(10, type.precision());
            assertEquals(2, type.scale());
        }
    }
}
