/*
 * Resolves table and foreign-key descriptions by name, unqualified or within a named schema; only
 * the table lookups declare SQLException.
 */
package com.sap.jdo.sql.catalog;

import java.sql.SQLException;

public interface JDOCatalogReader {
    
    Table getTable(String aTableName) throws SQLException;
    
    Table getTable(String aSchemaName, String aTableName) throws SQLException;
    
    ForeignKey getForeignKey(String aFkName);

    ForeignKey getForeignKey(String aSchemaName, String aFkName);
    
}
