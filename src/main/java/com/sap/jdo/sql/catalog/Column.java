/*
 * Read-only description of one table column: owning table, name, key flag, JDBC type, size,
 * nullability and default.
 */
package com.sap.jdo.sql.catalog;

public interface Column
{
    Table getTable();
    
    String getName();
    
    boolean isPrimaryKey();
    
    int getJdbcType();
    
    long getSize();
    
    int getDecimals();
    
    boolean isNullable();
    
    Object getDefault();
    
}
