// Stand-in for a column definition of the application server's SQL catalog (com.sap.sql.catalog).
package com.sap.sql.catalog;

public interface Column {

	String getName();

	boolean isPrimaryKey();

	/** A java.sql.Types code. */
	int getJdbcType();

	long getSize();

	int getDecimals();

	boolean isNullable();

	/** The column's default as the catalog gives it, or null. */
	Object getDefault();
}
