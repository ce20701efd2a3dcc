/*
 * Foreign key of a relationship, set from column arrays or from names and tables, extended by
 * column-name pairs, and read back as a catalog key.
 */
package com.sap.jdo.sql.mapping;

import com.sap.jdo.sql.catalog.Column;
import com.sap.jdo.sql.catalog.ForeignKey;

public interface MappingForeignKey extends MappingKey {
	public void setForeignKey(String name, Column[] columns, Column[] referredColumns);
	public void setForeignKey(String name,String table, String referredTable);
	public ForeignKey getForeignKey();
	public void addColumnPair(String column, String referredColumn);
}
