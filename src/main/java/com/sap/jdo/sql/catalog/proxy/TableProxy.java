/*
 * Wraps a source catalog table behind the Table interface, holding it as a TableData built from
 * the given table and forwarding name, schema and count queries to it. Columns are wrapped on
 * first request and cached per name.
 */
package com.sap.jdo.sql.catalog.proxy;

import com.sap.jdo.sql.catalog.Column;
import com.sap.jdo.sql.catalog.Table;
import com.sap.sql.catalog.data.TableData;

import java.util.HashMap;

/**
 * This implementation of the Table interface uses the source catalog API to collect
 * the required information.
 * 
 */
public class TableProxy implements Table
{
    private HashMap _columnProxies = new HashMap();
    private com.sap.sql.catalog.Table _table = null;
    
    
    TableProxy(com.sap.sql.catalog.Table aTable)
    {
        _table = new TableData(aTable, false);
    }
    
    public String getName()
    {
        return _table.getName();
    }
    
    public String getSchemaName()
    {
        return _table.getSchemaName();
    }
    
    
    public int getColumnCnt()
    {
        return _table.getColumnCnt();
    }
    
    public int getPrimaryKeyCnt()
    {
        return _table.getPrimaryKeyCnt();
    }
    
    public synchronized Column getColumn(String aName)
    {
        // The cache makes repeated calls return the same ColumnProxy, which the indexOf-based
        // pairing in AbstractForeignKey relies on; unknown names are not cached and return null
        // each time.
        ColumnProxy columnProxy = (ColumnProxy)_columnProxies.get(aName);
        if (null==columnProxy)
        {
            com.sap.sql.catalog.Column column = _table.getColumn(aName);
            if (column != null)
            {
                columnProxy = new ColumnProxy(this, column);
                _columnProxies.put(aName, columnProxy);
            }
        }
        return columnProxy;
    }
    
    public String toString()
    {
        return getName();
    }
    
}
