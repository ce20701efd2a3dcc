/*
 * Describes a foreign key between two tables as ordered pairs of foreign-key and primary-key
 * columns; the setters build that mapping, and the two lookup methods translate a column to its
 * partner in the pair.
 */
package com.sap.jdo.sql.catalog;

public interface ForeignKey
{
    String getName();
    
    String getSchemaName();
    
    Table getForeignKeyTable();
    
    Table getPrimaryKeyTable();
    
    Column[] getForeignKeyColumns();
    
    Column[] getPrimaryKeyColumns();
    
    Column getFKColumnForPKColumn(Column aPkColumn);
    
    Column getPKColumnForFKColumn(Column aFkColumn);
    
    void setTableNames(String aFkTableName, String aPkTableName);
    
    void setColumnPair(String aFkColumnName, String aPkColumnName);
    
    void setColumnPair(Column aFkColumn, Column aPkColumn);

}
