/*
 * Holds one foreign key's mapping and checks that repeated definitions of the same key agree.
 * setTableNames resolves both tables through the catalog reader and must run before the name-based
 * setColumnPair, which looks the columns up in those tables and hands them to the Column-based
 * overload. Foreign-key and primary-key columns are kept in two parallel lists, so index i of one
 * pairs with index i of the other, and the pair lookups depend on that. Mutators and table or
 * column getters synchronize on the instance.
 */
package com.sap.jdo.sql.catalog.impl;

import com.sap.jdo.sql.catalog.Column;
import com.sap.jdo.sql.catalog.ForeignKey;
import com.sap.jdo.sql.catalog.JDOCatalogReader;
import com.sap.jdo.sql.catalog.Table;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.jdo.JDODataStoreException;
import javax.jdo.JDOUserException;

/**
 * Provides some initial implementation for foreign key mapping support.
 * 
 */
public abstract class AbstractForeignKey implements ForeignKey
{
    
    protected JDOCatalogReader _catalogReader = null;
    protected String _name = null;
    protected String _schemaName = null;
    protected Table _foreignKeyTable = null;
    protected Table _primaryKeyTable = null;
    protected List _foreignKeyColumns = new ArrayList();
    protected List _primaryKeyColumns = new ArrayList();
    /**
     * Zero-length array passed to toArray only to fix the runtime element type.
     */
    protected final static Column[] initialColumnArray = new Column[0];
    
    public AbstractForeignKey(JDOCatalogReader aCatalogReader, String aName)
    {
        _catalogReader = aCatalogReader;
        _name = aName;
    }
    
    public AbstractForeignKey(JDOCatalogReader aCatalogReader, String aSchemaName, String aName)
    {
        this(aCatalogReader, aName);
        _schemaName = aSchemaName;
    }
    
    /**
     * A repeated definition must name the same tables as the first, compared with the stored
     * tables' names; the lookups below then run again and replace both fields. Tables are looked
     * up by unqualified name even when the key has a schema name. If the primary key table is
     * missing, the foreign key table field has already been set when the exception is thrown.
     */
    public synchronized void setTableNames(String aFkTableName, String aPkTableName)
    {
        if (_foreignKeyTable != null && !aFkTableName.equals(_foreignKeyTable.getName()))
            throw new JDOUserException("inconsistent mapping metadata for foreign key "+getName()+" - different foreign key tables in multiple foreign key definitions");
        if (_primaryKeyTable != null && !aPkTableName.equals(_primaryKeyTable.getName()))
            throw new JDOUserException("inconsistent mapping metadata for foreign key "+getName()+" - different primary key tables in multiple foreign key definitions");
        try
        {
            _foreignKeyTable = _catalogReader.getTable(aFkTableName);
            if (_foreignKeyTable == null)
                throw new JDOUserException("inconsistent mapping metadata for foreign key "+getName()+" - foreign key table "+aFkTableName+" not found");
            _primaryKeyTable = _catalogReader.getTable(aPkTableName);
            if (_primaryKeyTable == null)
                throw new JDOUserException("inconsistent mapping metadata for foreign key "+getName()+" - primary key table "+aPkTableName+" not found");
        }
        catch (SQLException e)
        {
            throw new JDODataStoreException("catalog error: " + e.getMessage(), e);
        }
    }

    /**
     * Requires setTableNames to have run, since both table fields are dereferenced without a null
     * check; an unknown column name raises JDOUserException naming its table.
     */
    public synchronized void setColumnPair(String aFkColumnName, String aPkColumnName)
    {
        Column fkColumn = _foreignKeyTable.getColumn(aFkColumnName);
        if (fkColumn == null)
            throw new JDOUserException("inconsistent mapping metadata for foreign key "+getName()+" - column "+aFkColumnName+" in table "+_foreignKeyTable.getName()+" not found");
        
        Column pkColumn = _primaryKeyTable.getColumn(aPkColumnName);
        if (pkColumn == null)
            throw new JDOUserException("inconsistent mapping metadata for foreign key "+getName()+" - column "+aPkColumnName+" in table "+_primaryKeyTable.getName()+" not found");
        setColumnPair(fkColumn, pkColumn);
    }
    
    public synchronized void setColumnPair(Column aFkColumn, Column aPkColumn)
    {
        // A new pair gives -1 for both indexes and is appended to both lists at the same position,
        // while a repeated pair matches and changes nothing. Example: with (A,X) and (B,Y) stored,
        // (B,Y) gives 1 and 1 and passes, while (A,Y) gives 0 and 1 and throws, as does a new
        // column paired with a known one (-1 versus 0).
        if (_foreignKeyColumns.indexOf(aFkColumn) != _primaryKeyColumns.indexOf(aPkColumn))
        {
            throw new JDOUserException("inconsistent mapping metadata for foreign key "+getName()+" - different column pairs in multiple foreign key definitions");
        }
        if (!_foreignKeyColumns.contains(aFkColumn))
        {
            _foreignKeyColumns.add(aFkColumn);
        }
        if (!_primaryKeyColumns.contains(aPkColumn))
        {
            _primaryKeyColumns.add(aPkColumn);
        }
    }
    
    /**
     * Not synchronized because the name and schema name are set only in the constructors.
     */
    public String getName()
    {
        return _name;
    }
    
    /**
     * Returns the schema name.
     *
     * @return Schema name
     */
    public String getSchemaName()
    {
        return _schemaName;
    }
    
    public synchronized Table getForeignKeyTable()
    {
        return _foreignKeyTable;
    }
    
    public synchronized Table getPrimaryKeyTable()
    {
        return _primaryKeyTable;
    }
    
    public synchronized Column[] getForeignKeyColumns()
    {
        // Yields a new array when pairs exist, and the shared empty array when there are none.
        return (Column[])_foreignKeyColumns.toArray(initialColumnArray);
    }
    
    public synchronized Column[] getPrimaryKeyColumns()
    {
        return (Column[])_primaryKeyColumns.toArray(initialColumnArray);
    }
    
    public synchronized Column getFKColumnForPKColumn(Column aPkColumn)
    {
        // Finds the column by equals in one list and returns the element at the same index of the
        // other; null when the column belongs to no pair.
        int i = _primaryKeyColumns.indexOf(aPkColumn);
        return i >= 0 ? (Column)_foreignKeyColumns.get(i) : null;
    }
   
    public synchronized Column getPKColumnForFKColumn(Column aFkColumn)
    {
        int i = _foreignKeyColumns.indexOf(aFkColumn);
        return i >= 0 ? (Column)_primaryKeyColumns.get(i) : null;
    }

}
