/*
 * Serves catalog tables that are made up on request rather than read from a database. Asking for a
 * table by name creates an empty VirtualTable the first time and returns that same object
 * afterwards. Unqualified and schema-qualified tables live in separate maps, so getTable("T") and
 * getTable("S", "T") give two distinct objects. The getTables methods report only names requested
 * so far, and the two factory methods build foreign keys as VirtualForeignKey objects.
 */
package com.sap.jdo.sql.catalog.virtual;

import com.sap.jdo.sql.catalog.ForeignKey;
import com.sap.jdo.sql.catalog.JDOCatalogReader;
import com.sap.jdo.sql.catalog.Table;
import com.sap.jdo.sql.catalog.impl.AbstractCatalogReader;

import java.util.HashMap;
import java.util.Iterator;

public class VirtualCatalogReader extends AbstractCatalogReader {

  /**
   * Maps an unqualified table name to its VirtualTable; _schemaTables instead maps a schema name
   * to its own inner map of table name to VirtualTable.
   */
  private HashMap _tables       = new HashMap();
  private HashMap _schemaTables = new HashMap();
  
  /**
   * Synchronized, so two threads asking for the same new name get one shared table rather than
   * two.
   */
  public synchronized Table getTable(String tableName) {
    Table table = (Table) _tables.get(tableName);
    
    if (table == null) {
      table = new VirtualTable(this, tableName);
      _tables.put(tableName, table);
    }
    
    return table;
  }

  public synchronized Table getTable(String schemaName, String tableName) {
    Table     table   = null;
    // A schema's inner map is created together with its first table, so an inner map that exists
    // is never empty.
    HashMap   tables  = (HashMap) _schemaTables.get(schemaName);
    
    if (tables == null) {
      tables = new HashMap();
      table = new VirtualTable(this, schemaName, tableName);
      tables.put(tableName, table);
      _schemaTables.put(schemaName, tables);
    }
    else {
      table = (Table) tables.get(tableName);
    
      if (table == null) {
        table = new VirtualTable(this, schemaName, tableName);
        tables.put(tableName, table);
      }
    }
    
    return table;
  }

  public synchronized String[] getTables() {
    return getTables(_tables);
  }

  public synchronized String[] getTables(String schemaName) {
    HashMap tables = (HashMap) _schemaTables.get(schemaName);

    return getTables(tables);
  }
  
  /**
   * The public getTables methods call this with the lock already held, which works because Java
   * locks are reentrant. It returns null for a schema never requested, and the names come in
   * HashMap order, which is unspecified.
   */
  private synchronized String[] getTables(HashMap tables) {
    String[]        result  = null;

    if (tables != null) {
      result = new String[tables.keySet().size()];
      Iterator i = tables.keySet().iterator();
      
      for (int j = 0 ; j < result.length ; j++) {
        result[j] = (String) i.next();
      }
      
      return result;
    }
    else {
      return result;
    }
  }
  
  protected ForeignKey createConcreteForeignKey(JDOCatalogReader catalogReader, String foreignKeyName) {
    return new VirtualForeignKey(catalogReader, foreignKeyName);
  }
  
  protected ForeignKey createConcreteForeignKey(JDOCatalogReader catalogReader, String schemaName, String foreignKeyName) {
    return new VirtualForeignKey(catalogReader, schemaName, foreignKeyName);
  }

}
