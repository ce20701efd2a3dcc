// Stand-in for the catalog reader of the application server's SQL layer (com.sap.sql.catalog):
// table definitions of a database catalog by name.
package com.sap.sql.catalog;

import java.sql.SQLException;

public interface CatalogReader {

	/** The table of that name, or null if the catalog has none. */
	Table getTable(String name) throws SQLException;

	/** The table of that name in that schema, or null if the catalog has none. */
	Table getTable(String schema, String name) throws SQLException;
}
