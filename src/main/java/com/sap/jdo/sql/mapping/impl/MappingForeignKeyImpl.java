/*
 * Binds one relationship of a mapping field to a named foreign key from the catalog and fills in
 * its column pairs. The foreign key is first set by name, either with explicit table names or with
 * column arrays whose first pair supplies those table names; column pairs can then be added by
 * column name. Each mutating call invalidates the CID of the class that owns the relationship's
 * field. For the type SINGLEFOREIGNKEY_THISSIDE each added foreign key column is also registered
 * as a column of that field.
 */
package com.sap.jdo.sql.mapping.impl;

import com.sap.jdo.sql.catalog.Column;
import com.sap.jdo.sql.catalog.ForeignKey;
import com.sap.jdo.sql.catalog.JDOCatalogReader;
import com.sap.jdo.sql.mapping.MappingForeignKey;
import com.sap.jdo.sql.mapping.MappingKey;
import com.sap.jdo.sql.mapping.MappingRelationship;
import com.sap.jdo.sql.mapping.MappingVisitor;

import javax.jdo.JDOFatalUserException;

public class MappingForeignKeyImpl implements MappingForeignKey {

  // ==========================================================================
  // FIELDS
  // ==========================================================================
  private MappingRelationshipImpl _declaringRelationship;
  /**
   * Key type passed in by the relationship; addColumnPair compares it with
   * MappingKey.SINGLEFOREIGNKEY_THISSIDE.
   */
  private int _type;
  /**
   * null until setForeignKey succeeds; addColumnPair dereferences it without a check, so
   * setForeignKey must be called first.
   */
  private ForeignKey _foreignKey;
  // ==========================================================================
  // CONSTRUCTOR
  // ==========================================================================
  public MappingForeignKeyImpl(MappingRelationshipImpl mappingRelationship,
                               int mappingForeignKeyType) {
    if (mappingRelationship == null) {
      throw new IllegalArgumentException("no mapping relationship given");
    }
    _declaringRelationship = mappingRelationship;
    _type = mappingForeignKeyType;
    _foreignKey = null;
  }

  // ==========================================================================
  // METHODS
  // ==========================================================================
  public synchronized void setForeignKey(String foreignKeyName,
                                         String fkTableName,
                                         String pkTableName) {
    invalidateCID();
    JDOCatalogReader catalogReader =
        _declaringRelationship.getDeclaringField().getDeclaringClass().getDeclaringModel().
            getCatalogReader();
    ForeignKey foreignKey = catalogReader.getForeignKey(foreignKeyName);
    if (foreignKey == null) {
      throw new JDOFatalUserException(
          new StringBuffer().append("foreign key ").append(foreignKeyName).append(" not found").
              toString());
    } else {
      _foreignKey = foreignKey;
      // The ForeignKey object returned by the catalog reader is updated in place with the two
      // table names.
      _foreignKey.setTableNames(fkTableName, pkTableName);
    }
  }

  public synchronized void setForeignKey(String foreignKeyName,
                                         Column[] fkColumns,
                                         Column[] pkColumns) {
    invalidateCID();
    Column fkColumn;
    Column pkColumn;
    MappingForeignKeyImpl mappingForeignKey = null;
    // Columns are paired by index, so the arrays must have equal length; two empty arrays pass
    // this check and then set nothing.
    if (fkColumns.length != pkColumns.length) {
      throw new JDOFatalUserException(
          new StringBuffer().
              append("Number of foreign and primary key columns must be equal in foreignkey ").
              append(
                  foreignKeyName).toString());
    }
    for (int i = 0; i < fkColumns.length; i++) {
      fkColumn = fkColumns[i];
      pkColumn = pkColumns[i];
      // Only the first pair chooses the foreign key and its tables, from the tables of its two
      // columns; later pairs are not checked against those tables.
      if (i == 0) {
        setForeignKey(foreignKeyName, fkColumn.getTable().getName(), pkColumn.getTable().getName());
      }
      _foreignKey.setColumnPair(fkColumn, pkColumn);
    }
  }

  public synchronized MappingRelationship getDeclaringRelationship() {
    return _declaringRelationship;
  }

  public synchronized ForeignKey getForeignKey() {
    return _foreignKey;
  }

  public synchronized int getKeyType() {
    return _type;
  }

  public synchronized void addColumnPair(String fkColumnName,
                                         String pkColumnName) {
    invalidateCID();
    // Table names are read before the pair is set; fkTableName is used to register the column on
    // the field.
    String pkTableName = _foreignKey.getPrimaryKeyTable().getName();
    String fkTableName = _foreignKey.getForeignKeyTable().getName();
    _foreignKey.setColumnPair(fkColumnName, pkColumnName);
    // For SINGLEFOREIGNKEY_THISSIDE the foreign key column is also registered on the declaring
    // field, under the foreign key table.
    if (_type == MappingKey.SINGLEFOREIGNKEY_THISSIDE) {
      // The field's addColumn invalidates the class CID again and throws if the column is not
      // found in the foreign key table.
      getDeclaringRelationship().getDeclaringField().addColumn(fkColumnName, fkTableName);
    }
  }

  public synchronized void accept(MappingVisitor mappingVisitor) throws Exception {
    mappingVisitor.visitMappingForeignKeyPre(this);
    mappingVisitor.visitMappingForeignKeyPost(this);
  }

  /**
   * Invalidate the CID of the declaring class
   */
  private void invalidateCID() {
    _declaringRelationship._declaringField._declaringClass.invalidateClassCID();
  }

  /**
   * Method for debug support.
   */
  public synchronized String toString() {
    return new StringBuffer().append("MappingForeignKey[").append("declaringRelationship = ").
        append(_declaringRelationship).append("]").toString();
  }

}
