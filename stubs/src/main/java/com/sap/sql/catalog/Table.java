// Stand-in for a table definition of the application server's SQL catalog (com.sap.sql.catalog).
package com.sap.sql.catalog;

public interface Table {

	String getName();

	String getSchemaName();

	int getColumnCnt();

	int getPrimaryKeyCnt();

	/** The column of that name (exact match first, then ignoring case), or null. */
	Column getColumn(String name);

	/** The column at a position, 1 to getColumnCnt(), in the table's order. */
	Column getColumn(int position);
}
