package com.sap.jdo.sql.jdbc;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class JDBCHelperTest {

    /** The names written to mapping files parse back to their codes; unknown ones are refused. */
    @Test
    void jdbcTypeNamesBothWays() throws Exception {
        for (int type : new int[] {Types.BIT, Types.VARCHAR, Types.DECIMAL, Types.TIMESTAMP, Types.BLOB}) {
            assertEquals(type, JDBCHelper.parseJdbcType(JDBCHelper.getJdbcTypeName(type)));
        }
        assertEquals(Types.VARCHAR, JDBCHelper.parseJdbcType(" varchar "));
        assertThrows(JDBCHelper.InvalidJdbcType.class, () -> JDBCHelper.parseJdbcType("TEXT"));
        assertThrows(JDBCHelper.InvalidJdbcType.class, () -> JDBCHelper.getJdbcTypeName(12345));
    }

    /** The default type the checker suggests is always one it accepts. */
    @Test
    void defaultTypesAreCompatible() {
        Class[] classes = {boolean.class, Byte.class, short.class, int.class, Long.class, float.class, Double.class,
            char.class, String.class, java.util.Locale.class, BigDecimal.class, java.math.BigInteger.class,
            java.util.Date.class, java.sql.Date.class, java.sql.Time.class, java.sql.Timestamp.class, byte[].class};
        for (Class c : classes) {
            for (int flags = 0; flags < 16; flags++) {
                int type = JDBCHelper.getDefaultJdbcTypeForClass(c, (flags & 1) != 0, (flags & 2) != 0, (flags & 4) != 0, (flags & 8) != 0);
                assertTrue(JDBCHelper.isJdbcTypeCompatible(c, type), c + " " + flags);
                assertTrue(JDBCHelper.isSupportedJdbcType(type), c + " " + flags);
            }
        }
        assertFalse(JDBCHelper.isJdbcTypeCompatible(String.class, Types.INTEGER));
    }

    /** Parameters of null values become IS NULL; markers in literals are no parameters. */
    @Test
    void removedParametersBecomeIsNull() {
        String s = "UPDATE T SET A = ? WHERE ID = ? AND B = ? AND C = 'x?' AND TA0.D=?";
        Set removed = new HashSet(java.util.Arrays.asList(new Integer[] {new Integer(3), new Integer(4)}));
        assertArrayEquals(new int[] {0, 1, -1, -1}, JDBCHelper.filterStatementStringParameterMap(s, removed));
        assertEquals("UPDATE T SET A = ? WHERE ID = ? AND B IS NULL AND C = 'x?' AND TA0.D IS NULL",
            JDBCHelper.filterStatementString(s, removed).toString());
        assertArrayEquals(new int[] {1, 4}, JDBCHelper.filterFields(new int[] {1, 2, 4}, Collections.singleton(new Integer(2))));
        assertEquals(new BigDecimal("1.5"), JDBCHelper.trimBigDecimal(new BigDecimal("1.500")));
        assertEquals(new BigDecimal("100"), JDBCHelper.trimBigDecimal(new BigDecimal("100.00")));
    }
}
