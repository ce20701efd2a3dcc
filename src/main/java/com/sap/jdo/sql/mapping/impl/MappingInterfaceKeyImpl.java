/*
 * Holds the three catalog columns of an interface relationship key: a discriminator column, a
 * reference column and a serialized-data column. Each setter resolves its column by table and
 * column name through the catalog reader of the model that owns the relationship's field, stores
 * it and returns it. Each getter returns null until its setter has succeeded. Each setter first
 * invalidates the CID of the class declaring that field.
 */
package com.sap.jdo.sql.mapping.impl;

import com.sap.jdo.sql.catalog.Column;
import com.sap.jdo.sql.catalog.JDOCatalogReader;
import com.sap.jdo.sql.catalog.Table;
import com.sap.jdo.sql.mapping.MappingInterfaceKey;
import com.sap.jdo.sql.mapping.MappingRelationship;
import com.sap.jdo.sql.mapping.MappingVisitor;

import java.sql.SQLException;

import javax.jdo.JDOFatalUserException;

public class MappingInterfaceKeyImpl implements MappingInterfaceKey {

  // ==========================================================================
  // FIELDS
  // ==========================================================================
  private MappingRelationshipImpl _declaringRelationship;
  /**
   * Key type fixed at construction and only reported through getKeyType.
   */
  private int _type;
  private Column _discriminatorColumn;
  private Column _referenceColumn;
  private Column _serializedDataColumn;
  // ==========================================================================
  // CONSTRUCTOR
  // ==========================================================================
  public MappingInterfaceKeyImpl(MappingRelationshipImpl mappingRelationship,
                                 int mappingInterfaceKeyType) {
    if (mappingRelationship == null) {
      throw new IllegalArgumentException("no mapping relationship given");
    }
    _declaringRelationship = mappingRelationship;
    _type = mappingInterfaceKeyType;
    _discriminatorColumn = null;
    _referenceColumn = null;
    _serializedDataColumn = null;
  }

  // ==========================================================================
  // METHODS
  // ==========================================================================
  public synchronized MappingRelationship getDeclaringRelationship() {
    return _declaringRelationship;
  }

  public synchronized int getKeyType() {
    return _type;
  }

  public synchronized Column setReferenceColumn(String columnName,
                                                String tableName) {
    // Invalidation happens before the lookup; if the lookup throws, the previously set column is
    // kept, since the assignment never runs.
    invalidateCID();
    try {
      _referenceColumn = getColumn(columnName, tableName);
      return _referenceColumn;
    } catch (SQLException exc) {
      // A SQLException from the catalog becomes an unchecked JDOFatalUserException with the cause
      // kept, the same type thrown for a missing table or column.
      throw new JDOFatalUserException("catalog error", exc);
    }
  }

  public synchronized Column getReferenceColumn() {
    return _referenceColumn;
  }

  public synchronized Column setDiscriminatorColumn(String columnName,
                                                    String tableName) {
    invalidateCID();
    try {
      _discriminatorColumn = getColumn(columnName, tableName);
      return _discriminatorColumn;
    } catch (SQLException exc) {
      throw new JDOFatalUserException("catalog error", exc);
    }
  }

  public synchronized Column getDiscriminatorColumn() {
    return _discriminatorColumn;
  }

  /**
   * Pre and post callbacks run back to back; the key has no child nodes to visit.
   */
  public synchronized void accept(MappingVisitor mappingVisitor) throws Exception {
    mappingVisitor.visitMappingInterfaceKeyPre(this);
    mappingVisitor.visitMappingInterfaceKeyPost(this);
  }

  /**
   * Invalidate the CID of the declaring class
   */
  private void invalidateCID() {
    // Reaches the class through package-level fields of the relationship and its field rather than
    // through their getters.
    _declaringRelationship._declaringField._declaringClass.invalidateClassCID();
  }

  /**
   * Method for debug support.
   */
  public synchronized String toString() {
    return new StringBuffer().append("MappingInterfaceKey[").append("declaringRelationship = ").
        append(_declaringRelationship).append("]").toString();
  }

  public synchronized Column getSerializedDataColumn() {
    return _serializedDataColumn;
  }

  /**
   * Same contract as the other setters: the stored column is replaced only after a successful
   * lookup.
   */
  public synchronized Column setSerializedDataColumn(String columnName,
                                                     String tableName) {
    invalidateCID();
    try {
      _serializedDataColumn = getColumn(columnName, tableName);
      return _serializedDataColumn;
    } catch (SQLException exc) {
      throw new JDOFatalUserException("catalog error", exc);
    }
  }

  /**
   * Shared lookup for all three setters: the table must exist in the catalog and contain the
   * column, otherwise a JDOFatalUserException names what is missing; catalog failures leave as
   * SQLException for the caller to wrap.
   */
  private Column getColumn(String columnName, String tableName) throws SQLException {
    MappingClassImpl mappingClass =
        (MappingClassImpl) getDeclaringRelationship().getDeclaringField().getDeclaringClass();
    JDOCatalogReader catalogReader = mappingClass.getDeclaringModel().getCatalogReader();
    Table table = catalogReader.getTable(tableName);
    if (table == null) {
      throw new JDOFatalUserException(
          new StringBuffer().append("table ").append(tableName).append(
              " not found in catalog").toString());
    } else {
      Column column = table.getColumn(columnName);
      if (column == null) {
        throw new JDOFatalUserException(new StringBuffer().append("column ").append(columnName).
            append(" " +
                "in table ").append(tableName).append(" not found in catalog").toString());
      } else {
        return column;
      }
    }
  }

}
