/*
 * Keeps a table's columns in memory, creating each one the first time getColumn asks for its name
 * and returning that same object later. The column count and the iterator cover only columns made
 * this way. The schema name stays null when the two-argument constructor is used.
 */
package com.sap.jdo.sql.catalog.virtual;

import com.sap.jdo.sql.catalog.Column;
import com.sap.jdo.sql.catalog.ColumnIterator;
import com.sap.jdo.sql.catalog.Table;

import java.util.HashMap;
import java.util.Iterator;

public class VirtualTable implements Table {

  private VirtualCatalogReader _catalogReader = null;
  /**
   * Maps a column name to its VirtualColumn; entries are only added here, never removed.
   */
  private HashMap              _columns       = new HashMap();
  private String               _name          = null;
  private String               _schemaName    = null;

  public VirtualTable(VirtualCatalogReader catalogReader, String tableName) {

    _catalogReader = catalogReader;
    _name = tableName;
  }

  public VirtualTable(VirtualCatalogReader catalogReader, String schemaName, String tableName) {
    this(catalogReader, tableName);
    
    _schemaName = schemaName;
  }
  
  public String getName() {
    return _name;
  }

  public String getSchemaName() {
    return _schemaName;
  }
  
  public synchronized int getColumnCnt() {
    return _columns.size();
  }

  public int getPrimaryKeyCnt() {
    throw new UnsupportedOperationException();
  }
  
  public synchronized Column getColumn(String columnName) {
    Column column = (Column) _columns.get(columnName);
    
    if (column == null) {
      column = new VirtualColumn(_catalogReader, this, columnName);
      _columns.put(columnName, column);
    }
    
    return column;
  }
 
  public ColumnIterator getColumns() {
    // Wraps the live values view of _columns, so columns come in HashMap order. No column may be
    // added while the iterator is in use, or HashMap's fail-fast iterator throws
    // ConcurrentModificationException.
    return new VirtualColumnIterator(_columns.values().iterator());
  }

  public String toString() { 
    return getName();
  }

  /**
   * Adapts a plain Iterator to ColumnIterator by casting each element to Column; next throws
   * NoSuchElementException once the elements run out.
   */
  public class VirtualColumnIterator implements ColumnIterator {
    Iterator _it;
    
    public VirtualColumnIterator(Iterator it) {
      _it = it;
    }
    
    public Column next() {
      return (Column) _it.next();
    }

    public boolean hasNext() {
      return _it.hasNext();
    }
    
  }

}
