/*
 * Holds a column's settings in memory for a VirtualTable. A new column is nullable, is not part of
 * the primary key, and has JDBC type, size and decimals of 0. Once VirtualForeignKey.setColumnPair
 * links the column to a foreign key, type, size and decimals come from the column that the key
 * pairs with this one. A foreign key column therefore reports the same values as the column it is
 * paired with.
 */
package com.sap.jdo.sql.catalog.virtual;

import com.sap.jdo.sql.catalog.Column;
import com.sap.jdo.sql.catalog.Table;

public class VirtualColumn implements Column {

  private VirtualCatalogReader _catalogReader;
  private VirtualTable         _table;
  private VirtualForeignKey    _foreignKey;
  private String               _name;
  private int                  _jdbcType;
  private boolean              _isPrimaryKey;
  private boolean              _isNullable;
  private long                 _size;
  private int                  _decimals;
  
  public VirtualColumn(VirtualCatalogReader catalogReader, VirtualTable table, String columnName) {
    _catalogReader = catalogReader;
    _name = columnName;
    _table = table;
    _jdbcType = 0;
    _isPrimaryKey = false;
    _isNullable = true;
  }
  
  public Table getTable() {
    return _table;
  }

  public String getName() { 
    return _name;
  }

  /**
   * Position, primary key position and type name are not kept here, so these getters throw
   * UnsupportedOperationException.
   */
  public int getPosition() {
    throw new UnsupportedOperationException();
  }

  public synchronized boolean isPrimaryKey() {
    return _isPrimaryKey;
  }

  public synchronized void setIsPrimaryKey(boolean isPrimaryKey) {
    _isPrimaryKey = isPrimaryKey;
  }
  
  public int getPrimaryKeyPosition() {
    throw new UnsupportedOperationException();
  }

  public synchronized int getJdbcType() { 
    // While _foreignKey is set, values passed to setJdbcType, setSize or setDecimals are kept but
    // not returned. This column's lock stays held while the paired column's getter runs.
    return _foreignKey == null ? _jdbcType : _foreignKey.getPKColumnForFKColumn(this).getJdbcType();
  }

  public synchronized void setJdbcType(int jdbcType) {
    _jdbcType = jdbcType;
  }

  public String getTypeName() {
    throw new UnsupportedOperationException();
  }

  public synchronized long getSize() {
    return _foreignKey == null ? _size : _foreignKey.getPKColumnForFKColumn(this).getSize();
  }

  public synchronized void setSize(long size) {
    _size = size;
  }

  public synchronized int getDecimals() {
    return _foreignKey == null ? _decimals : _foreignKey.getPKColumnForFKColumn(this).getDecimals();
  }

  public synchronized void setDecimals(int decimals) {
    _decimals = decimals;
  }

  public synchronized boolean isNullable() {
    return _isNullable;
  }
  
  public synchronized void setIsNullable(boolean isNullable) {
    _isNullable = isNullable;
  }

  public String toString() {
    return getName();
  }

  /**
   * No default value is kept for virtual columns.
   */
  public Object getDefault() {
    return null;
  }
  
  /**
   * VirtualForeignKey.setColumnPair calls this; passing null makes the column report its own type,
   * size and decimals again.
   */
  public synchronized void setForeignKey(VirtualForeignKey foreignKey) {
    _foreignKey = foreignKey;
  }
  
  public synchronized VirtualForeignKey getForeignKey() {
    return _foreignKey;
  }

}
