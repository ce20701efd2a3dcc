// Stand-in for the services of the application server's SQL layer (com.sap.sql.services): the catalog
// of a connection, read from its JDBC metadata.
package com.sap.sql.services;

import com.sap.dictionary.database.catalog.DbCatalogReader;
import com.sap.sql.catalog.CatalogReader;
import com.sap.sql.jdbc.common.CommonConnection;

public class OpenSQLServices {

	private OpenSQLServices() {
	}

	public static CatalogReader getCatalogReader(CommonConnection connection) {
		return new DbCatalogReader(connection);
	}
}
