/*
 * Supplies JDBC connections; getSQLTable closes each one it obtains.
 */
package com.sap.jdo.sql.catalog.proxy;

import java.sql.Connection;
import java.sql.SQLException;

public interface ConnectionSource
{
    Connection getConnection() throws SQLException;
}
