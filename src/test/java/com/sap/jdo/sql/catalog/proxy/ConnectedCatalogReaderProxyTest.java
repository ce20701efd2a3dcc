package com.sap.jdo.sql.catalog.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.sap.jdo.sql.catalog.JDOCatalogReader;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** The connected proxy gives a table's columns, types, sizes and key from the database's metadata. */
class ConnectedCatalogReaderProxyTest {

    private static final String URL = "jdbc:h2:mem:CONNECTEDCATALOGREADERPROXYTEST;DB_CLOSE_DELAY=-1";

    @Test
    void readsTableFromDatabase() throws Exception {
        try (Connection c = DriverManager.getConnection(URL, "sa", ""); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE PERSON (ID INTEGER NOT NULL PRIMARY KEY, NAME VARCHAR(40),"
                + " SALARY DECIMAL(10,2), ACTIVE BOOLEAN DEFAULT TRUE NOT NULL)");
            // a name that matches PERSON as a LIKE pattern must not be mixed in
            s.execute("CREATE TABLE PERS_N (OTHER INTEGER)");
        }
        JDOCatalogReader reader = ConnectedCatalogReaderProxy.getProxyFromUrl("org.h2.Driver", URL, "sa", "");
        PathCatalogReaderProxyTest.assertPerson(reader.getTable("PERSON"));
        assertEquals(1, reader.getTable("PERS_N").getColumnCnt());
        // an unquoted name in another case is found in the case the database stores
        assertEquals("PERSON", reader.getTable("person").getName());
        assertNull(reader.getTable("NOSUCHTABLE"));
    }
}
