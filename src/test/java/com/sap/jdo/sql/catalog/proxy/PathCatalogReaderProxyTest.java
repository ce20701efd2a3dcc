package com.sap.jdo.sql.catalog.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.jdo.sql.catalog.Column;
import com.sap.jdo.sql.catalog.JDOCatalogReader;
import com.sap.jdo.sql.catalog.Table;

import java.nio.file.Paths;
import java.sql.Types;

import org.junit.jupiter.api.Test;

/** The path proxy gives a table's columns, types, sizes and key from an XML catalog file. */
class PathCatalogReaderProxyTest {

    @Test
    void readsTableFromXmlCatalog() throws Exception {
        String path = Paths.get(getClass().getResource("catalog.xml").toURI()).toString();
        JDOCatalogReader reader = new PathCatalogReaderProxy(path);
        assertPerson(reader.getTable("PERSON"));
        assertNull(reader.getTable("NOSUCHTABLE"));
    }

    /** The table PERSON as catalog.xml and ConnectedCatalogReaderProxyTest define it. */
    static void assertPerson(Table t) {
        assertEquals("PERSON", t.getName());
        assertEquals("PUBLIC", t.getSchemaName());
        assertEquals(4, t.getColumnCnt());
        assertEquals(1, t.getPrimaryKeyCnt());
        Column id = t.getColumn("ID");
        assertTrue(id.isPrimaryKey());
        assertFalse(id.isNullable());
        assertEquals(Types.INTEGER, id.getJdbcType());
        assertSame(t, id.getTable());
        Column name = t.getColumn("NAME");
        assertEquals(Types.VARCHAR, name.getJdbcType());
        assertEquals(40, name.getSize());
        assertTrue(name.isNullable());
        assertFalse(name.isPrimaryKey());
        Column salary = t.getColumn("SALARY");
        assertEquals(Types.DECIMAL, salary.getJdbcType());
        assertEquals(10, salary.getSize());
        assertEquals(2, salary.getDecimals());
        // BOOLEAN is given as BIT, the code the request layer handles
        Column active = t.getColumn("ACTIVE");
        assertEquals(Types.BIT, active.getJdbcType());
        assertFalse(active.isNullable());
        assertEquals("TRUE", active.getDefault());
        assertNull(t.getColumn("NOSUCHCOLUMN"));
    }
}
