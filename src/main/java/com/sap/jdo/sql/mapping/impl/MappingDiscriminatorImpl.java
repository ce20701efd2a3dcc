/*
 * Records the catalog columns that hold the discriminator of one mapping class. Columns are given
 * by table and column name, resolved through the catalog reader of the declaring class's model,
 * and kept once each in the order first added. Each addition first invalidates the declaring
 * class's CID, so column data cached against that class is rebuilt on its next read. A visitor
 * sees the discriminator through a pre and a post callback with nothing visited between them.
 */
package com.sap.jdo.sql.mapping.impl;

import com.sap.jdo.sql.catalog.Column;
import com.sap.jdo.sql.catalog.JDOCatalogReader;
import com.sap.jdo.sql.catalog.Table;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.jdo.sql.mapping.MappingDiscriminator;
import com.sap.jdo.sql.mapping.MappingVisitor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jdo.JDOFatalUserException;

public class MappingDiscriminatorImpl implements MappingDiscriminator {

  // ==========================================================================
  // FIELDS
  // ==========================================================================
  private static final Column[] initialColumnArray = new Column[0];
  /**
   * Owning class; never null, as the constructor checks, and the target of CID invalidation.
   */
  private MappingClassImpl _declaringClass;
  /**
   * Resolved Column objects in first-added order; a column equal to one already present is not
   * added again.
   */
  private List _columns;
  // ==========================================================================
  // CONSTRUCTOR
  // ==========================================================================
  public MappingDiscriminatorImpl(MappingClassImpl mappingClass) {
    if (mappingClass == null) {
      throw new IllegalArgumentException("no mapping class given");
    }
    _declaringClass = mappingClass;
    _columns = new ArrayList();
  }

  // ==========================================================================
  // METHODS
  // ==========================================================================
  public synchronized MappingClass getDeclaringClass() {
    return _declaringClass;
  }

  public synchronized Column addColumn(String columnName, String tableName) {
    // Invalidation comes before the lookup, so even a call that then fails on an unknown table or
    // column marks the class CID stale.
    invalidateCID();
    Column column = null;
    try {
      MappingClassImpl mappingClass = (MappingClassImpl) getDeclaringClass();
      JDOCatalogReader catalogReader = mappingClass.getDeclaringModel().getCatalogReader();
      Table table = catalogReader.getTable(tableName);
      if (table == null) {
        throw new JDOFatalUserException(
            new StringBuffer().append("table ").append(tableName).append(
                " not found in catalog").toString());
      } else {
        column = table.getColumn(columnName);
        if (column == null) {
          throw new JDOFatalUserException(new StringBuffer().append("column ").append(columnName).
              append(" " +
                  "in table ").append(tableName).append(" not found in catalog").toString());
        } else {
          // Linear scan with equals: adding the same column twice leaves one entry and still
          // returns the column.
          boolean found = false;
          Iterator i = _columns.iterator();
          while (i.hasNext()) {
            if (i.next().equals(column)) {
              found = true;
              break;
            }
          }
          if (!found) {
            _columns.add(column);
          }
        }
      }
    } catch (SQLException exc) {
      // Catalog access failures are rethrown as the same unchecked type used for a missing table
      // or column, with the SQLException kept as cause.
      throw new JDOFatalUserException("catalog error", exc);
    }
    return column;
  }

  public synchronized Column[] getColumns() {
    // A non-empty list yields a fresh array on each call, so callers get a snapshot rather than
    // the live list; an empty list returns the shared empty array.
    return (Column[]) _columns.toArray(initialColumnArray);
  }

  public synchronized void accept(MappingVisitor mappingVisitor) throws Exception {
    mappingVisitor.visitMappingDiscriminatorPre(this);
    mappingVisitor.visitMappingDiscriminatorPost(this);
  }

  private void invalidateCID() {
    _declaringClass.invalidateClassCID();
  }

  public synchronized String toString() {
    return new StringBuffer().append("MappingDiscriminator[").append("DeclaringClass = ").append(
        _declaringClass).append("]").toString();
  }

}
