/*
 * Serves tables from a catalog reader built once from the given path. Any failure while building
 * it becomes JDOFatalUserException, and a null schema selects the reader's unqualified lookup.
 */
package com.sap.jdo.sql.catalog.proxy;

import com.sap.dictionary.database.catalog.XmlCatalogReader;

import java.sql.SQLException;

import javax.jdo.JDOFatalUserException;

public class PathCatalogReaderProxy extends CatalogReaderProxy
{
    private final com.sap.sql.catalog.CatalogReader reader;
    
    public PathCatalogReaderProxy(String aPath)
    {
        try
        {
            reader = new XmlCatalogReader(aPath);
        }
        catch (Exception ex)
        {
            throw new JDOFatalUserException("catalog reader lookup failure", ex);
        }
    }
    
    com.sap.sql.catalog.Table getSQLTable(String aSchemaName, String aName) throws SQLException
    {
        return (aSchemaName == null) ? reader.getTable(aName) : reader.getTable(aSchemaName, aName);
    }
}
