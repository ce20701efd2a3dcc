/*
 * Adapts tables from the source catalog API to the Table interface, caching one TableProxy per
 * table name, and supplies ForeignKeyProxy objects for the inherited foreign-key cache. Subclasses
 * only provide getSQLTable. Unqualified lookups use one map and schema-qualified ones use a
 * per-schema map, so a table reached both ways is wrapped twice.
 */
package com.sap.jdo.sql.catalog.proxy;

import com.sap.jdo.sql.catalog.ForeignKey;
import com.sap.jdo.sql.catalog.JDOCatalogReader;
import com.sap.jdo.sql.catalog.Table;
import com.sap.jdo.sql.catalog.impl.AbstractCatalogReader;

import java.sql.SQLException;
import java.util.HashMap;

public abstract class CatalogReaderProxy extends AbstractCatalogReader implements JDOCatalogReader
{
    private HashMap _tableProxies = new HashMap();
    private HashMap _schemaTableProxies = new HashMap();
    
    
    public synchronized Table getTable(String aName) throws SQLException
    {
        // Passes a null schema, which getSQLTable reads as the default schema.
        return getTable(null, aName, _tableProxies);
    }
    
    public synchronized Table getTable(String aSchemaName, String aName) throws SQLException
    {
        HashMap schemaTableProxies = (HashMap)_schemaTableProxies.get(aSchemaName);
        if (schemaTableProxies == null)
        {
            schemaTableProxies = new HashMap();
            _schemaTableProxies.put(aSchemaName, schemaTableProxies);
        }
        return getTable(aSchemaName, aName, schemaTableProxies);
    }
    
    /**
     * Hook for subclasses to fetch the source catalog table, from the default schema when
     * aSchemaName is null; a null result means not found.
     */
    abstract com.sap.sql.catalog.Table getSQLTable(String aSchemaName, String aName) throws SQLException;
    
    private Table getTable(String aSchemaName, String aName, HashMap aTableProxies) throws SQLException
    {
        // Tables that are not found are not cached, so each lookup of a missing name calls
        // getSQLTable again and returns null.
        TableProxy tableProxy = (TableProxy)aTableProxies.get(aName);
        if (null==tableProxy)
        {
            com.sap.sql.catalog.Table table = getSQLTable(aSchemaName, aName);
            if (table != null)
            {
                tableProxy = new TableProxy(table);
                aTableProxies.put(aName, tableProxy);
            }
        }
        
        return tableProxy;
    }
    
    /**
     * Both factories receive the reader as a parameter, and AbstractCatalogReader passes itself,
     * so the keys resolve their tables through this proxy's caches.
     */
    protected ForeignKey createConcreteForeignKey(JDOCatalogReader aCatalogReader, String aFkName)
    {
        return new ForeignKeyProxy(aCatalogReader, aFkName);
    }
    
    protected ForeignKey createConcreteForeignKey(JDOCatalogReader aCatalogReader, String aSchemaName, String aFkName)
    {
        return new ForeignKeyProxy(aCatalogReader, aSchemaName, aFkName);
    }
}
