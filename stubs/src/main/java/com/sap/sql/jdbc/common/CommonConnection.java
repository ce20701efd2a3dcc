// Stand-in for the connection type of the application server's SQL layer (com.sap.sql.jdbc.common).
// Plain JDBC connections are never of this type.
package com.sap.sql.jdbc.common;

import java.sql.Connection;

public interface CommonConnection extends Connection {
}
