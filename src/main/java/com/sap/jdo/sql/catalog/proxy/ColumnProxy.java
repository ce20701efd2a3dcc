/*
 * Wraps one source catalog column behind the Column interface, forwarding every property read to
 * it while reporting the owning TableProxy as its table. TableProxy creates these and caches them
 * per column name, and since equals is not overridden, two ColumnProxy objects are equal only when
 * they are the same instance.
 */
package com.sap.jdo.sql.catalog.proxy;

import com.sap.jdo.sql.catalog.Column;
import com.sap.jdo.sql.catalog.Table;

/**
 * This implementation of the Column interface uses the source catalog API to collect
 * the required information.
 * 
 */
public class ColumnProxy implements Column
{
    private com.sap.sql.catalog.Column _column = null;
    private TableProxy _tableProxy = null;
    
    ColumnProxy(TableProxy aTableProxy,com.sap.sql.catalog.Column aColumn)
    {
        _tableProxy = aTableProxy;
        _column = aColumn;
    }
    
    /**
     * Returns the proxy rather than the source table, so navigation stays within the proxy types.
     */
    public Table getTable()
    {
        return _tableProxy;
    }
    
    public String getName()
    {
        return _column.getName();
    }
    
    public boolean isPrimaryKey()
    {
        return _column.isPrimaryKey();
    }
    
    public int getJdbcType()
    {
        return _column.getJdbcType();
    }
    
    public long getSize()
    {
        return _column.getSize();
    }
    
    public int getDecimals()
    {
        return _column.getDecimals();
    }
    
    public boolean isNullable()
    {
        return _column.isNullable();
    }
    
    public Object getDefault()
    { 
        return _column.getDefault();
    }
    
    /**
     * Name only, so messages and string concatenation show the column name.
     */
    public String toString()
    {
        return getName();
    }
    
}
