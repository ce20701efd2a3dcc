/*
 * Concrete foreign key that CatalogReaderProxy creates; both constructors only forward to
 * AbstractForeignKey, where all table resolution, column pairing and consistency checks live.
 */
package com.sap.jdo.sql.catalog.proxy;

import com.sap.jdo.sql.catalog.JDOCatalogReader;
import com.sap.jdo.sql.catalog.impl.AbstractForeignKey;

/**
 * Provides some initial implementation for foreign key mapping support.
 * 
 */
public class ForeignKeyProxy extends AbstractForeignKey
{
    
    public ForeignKeyProxy(JDOCatalogReader aCatalogReader, String aName)
    {
        super(aCatalogReader, aName);
    }
    
    public ForeignKeyProxy(JDOCatalogReader aCatalogReader, String aSchemaName, String aName)
    {
        super(aCatalogReader, aSchemaName, aName);
    }
    
    
}
