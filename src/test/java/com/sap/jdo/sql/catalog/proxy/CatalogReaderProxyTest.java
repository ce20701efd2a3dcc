package com.sap.jdo.sql.catalog.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sap.jdo.sql.catalog.Column;
import com.sap.jdo.sql.catalog.JDOCatalogReader;
import com.sap.jdo.sql.catalog.Table;

import example.Example;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Types;

import org.junit.jupiter.api.Test;

/**
 * Both catalog proxies give a table's columns, types, sizes and key: the connected one from a
 * table created in H2, the path one from an XML catalog file; an unknown table gives null, and a
 * schema given picks the table of that name in that schema.
 */
class CatalogReaderProxyTest {

    private static final String URL = "jdbc:h2:mem:CATALOGREADERPROXYTEST;DB_CLOSE_DELAY=-1";

    @Test
    void readsTableFromDatabaseAndFromXmlCatalog() throws Exception {
        Example.createTables(URL, "example/rel.sql");
        try (Connection c = DriverManager.getConnection(URL)) {
            c.createStatement().execute("CREATE SCHEMA OTHER; CREATE TABLE OTHER.ROOM (ID INTEGER PRIMARY KEY)");
        }
        String path = Paths.get(getClass().getResource("/com/sap/jdo/sql/mapping/catalog.xml").toURI()).toString();
        JDOCatalogReader[] readers = {
            ConnectedCatalogReaderProxy.getProxyFromUrl("org.h2.Driver", URL, "", ""),
            new PathCatalogReaderProxy(path)};
        for (JDOCatalogReader reader : readers) {
            Table room = reader.getTable("ROOM");
            assertEquals(3, room.getColumnCnt());
            assertEquals(1, room.getPrimaryKeyCnt());
            Column id = room.getColumn("ID");
            assertTrue(id.isPrimaryKey());
            assertFalse(id.isNullable());
            assertEquals(Types.INTEGER, id.getJdbcType());
            Column name = room.getColumn("NAME");
            assertEquals(Types.VARCHAR, name.getJdbcType());
            assertEquals(100, name.getSize());
            assertFalse(name.isPrimaryKey());
            assertNull(reader.getTable("NOSUCHTABLE"));
            Table other = reader.getTable("OTHER", "ROOM");
            assertEquals("OTHER", other.getSchemaName());
            assertEquals(1, other.getColumnCnt());
        }
    }
}
