package com.sap.jdo.sql.mapping.impl;

import com.sap.jdo.model.jdo.JDOCollection;
import com.sap.jdo.model.jdo.JDOField;
import com.sap.jdo.model.jdo.JDORelationship;
import com.sap.jdo.sql.catalog.Column;
import com.sap.jdo.sql.catalog.JDOCatalogReader;
import com.sap.jdo.sql.catalog.Table;
import com.sap.jdo.sql.mapping.MappingField;
import com.sap.jdo.sql.mapping.MappingForeignKey;
import com.sap.jdo.sql.mapping.MappingInterfaceKey;
import com.sap.jdo.sql.mapping.MappingKey;
import com.sap.jdo.sql.mapping.MappingRelationship;
import com.sap.jdo.sql.mapping.MappingVisitor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.jdo.JDOFatalUserException;

/**
 * Relationship of one mapping field. Without a join table it holds a single key, with a join
 * table (double key) two keys: first the foreign key to the declaring class, then the foreign key
 * or interface key to the target. Keys are kept and visited in creation order.
 */
public class MappingRelationshipImpl implements MappingRelationship {

  // ==========================================================================
  // FIELDS
  // ==========================================================================
  private static final MappingKey[] initialMappingKeyArray = new MappingKey[0];
  /**
   * Package-visible so the key classes can reach the declaring class and invalidate its CID.
   */
  MappingFieldImpl _declaringField;
  private int _multiplicity;
  private boolean _joinTable;
  private boolean _update;
  private List _mappingKeys;
  private Column _countColumn;
  // ==========================================================================
  // CONSTRUCTOR
  // ==========================================================================
  public MappingRelationshipImpl(MappingFieldImpl mappingField, int multiplicity, boolean update) {
    this(mappingField, multiplicity, false, update);
  }

  public MappingRelationshipImpl(MappingFieldImpl mappingField, int multiplicity,
                                 boolean joinTable, boolean update) {
    if (mappingField == null) {
      throw new IllegalArgumentException("no mapping field given");
    }
    _declaringField = mappingField;
    _multiplicity = multiplicity;
    _joinTable = joinTable;
    _update = update;
    _mappingKeys = new ArrayList();
    _countColumn = null;
  }

  // ==========================================================================
  // METHODS
  // ==========================================================================
  public synchronized MappingField getDeclaringField() {
    return _declaringField;
  }

  public synchronized JDORelationship getJDORelationship() {
    JDOField jdoField = _declaringField.getJDOField();
    return (jdoField == null) ? null : jdoField.getRelationship();
  }

  public synchronized int getMultiplicity() {
    return _multiplicity;
  }

  public synchronized boolean getUpdate() {
    return _update;
  }

  /**
   * The element type for a collection, otherwise the field type.
   */
  public synchronized Class getReferredType() {
    JDORelationship jdoRelationship = getJDORelationship();
    if (jdoRelationship instanceof JDOCollection) {
      return (Class) ((JDOCollection) jdoRelationship).getElementType();
    }
    return (Class) _declaringField.getJDOField().getType();
  }

  /**
   * A single foreign key lies on this side (key type 1) for multiplicity one and on the other
   * side (key type 2) for multiplicity many. In a join table the first key is part 1 (to the
   * declaring class), the next part 2 (to the target).
   */
  public synchronized MappingForeignKey createMappingForeignKey() {
    invalidateCID();
    int keyType;
    if (!_joinTable) {
      keyType = (_multiplicity == MANY) ? MappingKey.SINGLEFOREIGNKEY_OTHERSIDE
          : MappingKey.SINGLEFOREIGNKEY_THISSIDE;
    } else {
      keyType = _mappingKeys.isEmpty() ? MappingKey.DOUBLEFOREIGNKEY_PART1
          : MappingKey.DOUBLEFOREIGNKEY_PART2;
    }
    MappingForeignKeyImpl mappingForeignKey = new MappingForeignKeyImpl(this, keyType);
    _mappingKeys.add(mappingForeignKey);
    return mappingForeignKey;
  }

  public synchronized MappingInterfaceKey createMappingInterfaceKey() {
    invalidateCID();
    MappingInterfaceKeyImpl mappingInterfaceKey = new MappingInterfaceKeyImpl(this,
        _joinTable ? MappingKey.DOUBLEINTERFACEKEY_PART2 : MappingKey.SINGLEINTERFACEKEY_THISSIDE);
    _mappingKeys.add(mappingInterfaceKey);
    return mappingInterfaceKey;
  }

  /**
   * SINGLEFOREIGNKEY (1) without, DOUBLEFOREIGNKEY (2) with a join table.
   */
  public synchronized int getKeyType() {
    return _joinTable ? DOUBLEFOREIGNKEY : SINGLEFOREIGNKEY;
  }

  /**
   * Derived from the keys: a single foreign key gives its key type (1 or 2), a single interface
   * key 3, two foreign keys 4, a foreign key with an interface key 5, anything else 0.
   */
  public synchronized int getRelationshipType() {
    MappingKey[] keys = getMappingKeys();
    if (!_joinTable && keys.length == 1) {
      if (keys[0] instanceof MappingInterfaceKey) {
        return MAPPINGINTERFACEKEY;
      }
      return (keys[0].getKeyType() == MappingKey.SINGLEFOREIGNKEY_THISSIDE)
          ? MAPPINGFOREIGNKEYTHISSIDE : MAPPINGFOREIGNKEYOTHERSIDE;
    }
    if (_joinTable && keys.length == 2) {
      if (keys[0] instanceof MappingForeignKey && keys[1] instanceof MappingForeignKey) {
        return MAPPINGFOREIGNKEYFOREIGNKEY;
      }
      if (keys[0] instanceof MappingForeignKey || keys[1] instanceof MappingForeignKey) {
        return MAPPINGFOREIGNKEYINTERFACEKEY;
      }
    }
    return INVALID;
  }

  public synchronized MappingKey getMappingKey(int identNo) {
    return (MappingKey) _mappingKeys.get(identNo);
  }

  /**
   * Null for a join-table relationship or when no key exists yet.
   */
  public synchronized MappingKey getMappingSingleKey() {
    if (_joinTable || _mappingKeys.isEmpty()) {
      return null;
    }
    return (MappingKey) _mappingKeys.get(0);
  }

  /**
   * Null without a join table.
   */
  public synchronized MappingKey[] getMappingDoubleKeys() {
    return _joinTable ? getMappingKeys() : null;
  }

  public synchronized MappingKey[] getMappingKeys() {
    return (MappingKey[]) _mappingKeys.toArray(initialMappingKeyArray);
  }

  /**
   * The second argument is the table name. Unknown tables or columns throw
   * JDOFatalUserException and keep the previous count column.
   */
  public synchronized Column setCountColumn(String columnName, String tableName) {
    invalidateCID();
    try {
      JDOCatalogReader catalogReader =
          _declaringField.getDeclaringClass().getDeclaringModel().getCatalogReader();
      Table table = catalogReader.getTable(tableName);
      if (table == null) {
        throw new JDOFatalUserException(
            new StringBuffer().append("table ").append(tableName).append(
                " not found in catalog").toString());
      }
      Column column = table.getColumn(columnName);
      if (column == null) {
        throw new JDOFatalUserException(new StringBuffer().append("column ").append(columnName).
            append(" in table ").append(tableName).append(" not found in catalog").toString());
      }
      _countColumn = column;
      return _countColumn;
    } catch (SQLException exc) {
      throw new JDOFatalUserException("catalog error", exc);
    }
  }

  public synchronized Column getCountColumn() {
    return _countColumn;
  }

  /**
   * Only a single foreign key on this side keeps its columns in the owner's row. It counts as in
   * place when forced or when the field is in the default fetch group.
   */
  public synchronized boolean isInPlace(boolean forceInPlace) {
    MappingKey mappingKey = getMappingSingleKey();
    if ((mappingKey instanceof MappingForeignKey)
        && (mappingKey.getKeyType() == MappingKey.SINGLEFOREIGNKEY_THISSIDE)) {
      return forceInPlace || _declaringField.getJDOField().isDefaultFetchGroup();
    }
    return false;
  }

  /**
   * Visit order is pre, each key in creation order, post.
   */
  public synchronized void accept(MappingVisitor mappingVisitor) throws Exception {
    mappingVisitor.visitMappingRelationshipPre(this);
    MappingKey[] keys = getMappingKeys();
    for (int i = 0; i < keys.length; i++) {
      keys[i].accept(mappingVisitor);
    }
    mappingVisitor.visitMappingRelationshipPost(this);
  }

  /**
   * Invalidate the CID of the declaring class
   */
  private void invalidateCID() {
    _declaringField._declaringClass.invalidateClassCID();
  }

  /**
   * Method for debug support.
   */
  public synchronized String toString() {
    return new StringBuffer().append("MappingRelationship[").append("declaringField = ").
        append(_declaringField).append("]").toString();
  }
}
