/*
 * Caches foreign-key objects so each name maps to one shared instance, and leaves table lookup and
 * the creation of concrete keys to subclasses. Unqualified names live in one map, while
 * schema-qualified names live in a per-schema map nested in a second one, so the same key name
 * asked for with and without a schema yields two distinct objects. A key is created through the
 * abstract factory on first request and is never removed. All public lookups synchronize on the
 * reader.
 */
package com.sap.jdo.sql.catalog.impl;

import com.sap.jdo.sql.catalog.ForeignKey;
import com.sap.jdo.sql.catalog.JDOCatalogReader;
import com.sap.jdo.sql.catalog.Table;

import java.sql.SQLException;
import java.util.HashMap;

public abstract class AbstractCatalogReader implements JDOCatalogReader
{
    private HashMap _foreignKeys = new HashMap();
    private HashMap _schemaForeignKeys = new HashMap();
    
    public AbstractCatalogReader()
    {}   
    
    public synchronized ForeignKey getForeignKey(String aFkName)
    {
        return getForeignKey(_foreignKeys, aFkName);
    }    
    
    public synchronized ForeignKey getForeignKey(String aSchemaName, String aFkName)
    {
        // A null schema name is a valid HashMap key, so it gets its own nested map, separate from
        // the unqualified map.
        HashMap schemaForeignKeys = (HashMap)_schemaForeignKeys.get(aSchemaName);
        if (schemaForeignKeys == null)
        {
            schemaForeignKeys = new HashMap();
            _schemaForeignKeys.put(aSchemaName, schemaForeignKeys);
        }
        ForeignKey fk = (ForeignKey)schemaForeignKeys.get(aFkName);
        if (fk == null)
        {
            // The reader passes itself, so the new key resolves its tables through this same
            // reader.
            fk = createConcreteForeignKey(this, aSchemaName, aFkName);
            schemaForeignKeys.put(aFkName, fk);
        }
        return fk;
    }
    
    private ForeignKey getForeignKey(HashMap aForeignKeys, String aFkName)
    {
        ForeignKey fk = (ForeignKey)aForeignKeys.get(aFkName);
        if (fk == null)
        {
            fk = createConcreteForeignKey(this, aFkName);
            aForeignKeys.put(aFkName, fk);
        }
        return fk;
    }
    
    
    protected abstract ForeignKey createConcreteForeignKey(JDOCatalogReader aCatalogReader, String aFkName);
    
    protected abstract ForeignKey createConcreteForeignKey(JDOCatalogReader aCatalogReader, String aSchemaName, String aFkName);
    
    public abstract Table getTable(String aSchemaName, String aName) throws SQLException;
    public abstract Table getTable(String aName) throws SQLException;
    
}
