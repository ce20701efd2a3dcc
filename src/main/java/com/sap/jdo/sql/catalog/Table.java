/*
 * Read-only table description: name, schema, column and key counts, and column lookup by name.
 */
package com.sap.jdo.sql.catalog;

public interface Table
{
    String getName();
    
    String getSchemaName();
    
    int getColumnCnt();
    
    int getPrimaryKeyCnt();
    
    Column getColumn(String aName);
    
}
