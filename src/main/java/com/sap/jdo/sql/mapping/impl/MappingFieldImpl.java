/*
 * Maps one persistent field of a mapping class to catalog columns, optionally with one
 * relationship. Columns are resolved by table and column name through the catalog reader of the
 * declaring model and stored both in first-added order and grouped per table. For a virtual field,
 * column queries also return the columns of the same-named field in the mapping super class,
 * placed first. Both column queries cache their results against the declaring class's CID;
 * addColumn and createMappingRelationship invalidate that CID, as do the relationship's key
 * objects, and the next read rebuilds the cache.
 */
package com.sap.jdo.sql.mapping.impl;

import com.sap.jdo.model.jdo.JDOClass;
import com.sap.jdo.model.jdo.JDOField;
import com.sap.jdo.sql.catalog.Column;
import com.sap.jdo.sql.catalog.JDOCatalogReader;
import com.sap.jdo.sql.catalog.Table;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.jdo.sql.mapping.MappingField;
import com.sap.jdo.sql.mapping.MappingRelationship;
import com.sap.jdo.sql.mapping.MappingVisitor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOFatalUserException;

/**
 * As there is no unique identifier for JDOField the
 * MappingField can not be identified totaly by its identifier in the class. However the fields in
 * the JDOModel can be identified easily and also the corresponding classes in the MappingModel
 * can be identified easily. so only the class in the mapping model can be searched. After that
 * all fields with the according name are found.
 */

public class MappingFieldImpl implements MappingField {
  // ==========================================================================
  // FIELDS
  // ==========================================================================
  private static final Column[] initialColumnArray = new Column[0];
  /**
   * Package-private so that the relationship's key objects can reach the class and invalidate its
   * CID directly.
   */
  MappingClassImpl _declaringClass;
  private JDOField _jdoField;
  //no unique identifier for the field in its model
  private String _name;
  /**
   * When true, column queries merge in the columns of the field with the same name in the mapping
   * super class.
   */
  private boolean _virtual;
  private MappingRelationshipImpl _mappingRelationship;
  private List _columns;
  /**
   * Own columns grouped by their Table object, each list in first-added order; filled in the same
   * step as _columns, so the two never disagree.
   */
  private Map _columnsForTable;
  /**
   * Cache for getColumns(); used only while _columnsBufferCID is still valid for the declaring
   * class.
   */
  private Column[] _columnsBuffer = null;

  private long _columnsBufferCID;

  /**
   * Per-table cache for getColumns(Table); a single CID, _columnsBufferForTableCID, governs every
   * entry, so a stale CID drops all entries at once.
   */
  private Map _columnsBufferForTable = null;

  private long _columnsBufferForTableCID;

  // ==========================================================================
  // CONSTRUCTOR
  // ==========================================================================
  public MappingFieldImpl(MappingClassImpl mappingClass, String fieldName, boolean virtual) {
    if (mappingClass == null) {
      throw new IllegalArgumentException("no mapping class given");
    }
    _declaringClass = mappingClass;
    _jdoField = null;
    _name = fieldName;
    _virtual = virtual;
    _mappingRelationship = null;
    _columns = new ArrayList();
    _columnsForTable = new HashMap();
  }

  public MappingFieldImpl(MappingClassImpl mappingClass, JDOField jdoField, boolean virtual) {
    // jdoField must not be null, because its name is read before the field itself is stored.
    this(mappingClass, jdoField.getName(), virtual);
    _jdoField = jdoField;
  }

  // ==========================================================================
  // METHODS
  // ==========================================================================
  public synchronized MappingClass getDeclaringClass() {
    return _declaringClass;
  }

  public synchronized JDOField getJDOField() {
    //if instance was given at setting
    if (_jdoField != null) {
      return _jdoField;
    }

    //else find the field in the declaring class
    JDOClass jdoClass;
    // Resolution by name: the field is looked up in the declaring class's JDOClass and stored, so
    // later calls return it directly; if the lookup yields null, nothing is stored and the lookup
    // runs again next time.
    jdoClass = getDeclaringClass().getJDOClass();
    //if class is found find field in class
    if (jdoClass != null) {
      _jdoField = jdoClass.getField(_name);
      return _jdoField;
    } else {
      return null;
    }
  }

  public synchronized String getName() {
    return _name;
  }

  public synchronized boolean isVirtual() {
    return _virtual;
  }

  public synchronized Column addColumn(String columnName, String tableName) {
    // Invalidated before the lookup, so the column caches are rebuilt even when this call then
    // throws.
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
          // The duplicate check covers only _columns, but the per-table list is filled in the same
          // branch, so it gets no duplicates either.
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
            // The Table returned by the catalog reader is the map key, so getColumns(Table) finds
            // these columns only for an equal Table.
            List columnsForThisTable = (List) _columnsForTable.get(table);
            if (columnsForThisTable == null) {
              columnsForThisTable = new ArrayList();
              _columnsForTable.put(table, columnsForThisTable);
            }
            columnsForThisTable.add(column);
          }
        }
      }
    } catch (SQLException exc) {
      throw new JDOFatalUserException("catalog error", exc);
    }
    return column;
  }

  public synchronized Column[] getColumns() {
    // Rebuilt on first use or once the class CID has changed since the buffer was built; otherwise
    // the same array instance is returned on every call.
    if ((_columnsBuffer == null) || (!isValidClassCID(_columnsBufferCID))) {
      _columnsBuffer = getColumnsInternal();
      _columnsBufferCID = getActualClassCID();
    }
    return _columnsBuffer;
  }

  private Column[] getColumnsInternal() {
    if (_virtual == false) {
      return (Column[]) _columns.toArray(initialColumnArray);
    } else {
      Column[] columns = null;
      // Needs a mapping super class with a field of the same name; that field may itself be
      // virtual, so the lookup can recurse further up.
      Column[] superColumns =
          _declaringClass.getMappingSuperClass().getField(getName()).getColumns();
      Column[] thisColumns = (Column[]) _columns.toArray(initialColumnArray);
      // Super columns come first. Example: super field [A, B] plus own [C] gives [A, B, C];
      // duplicates across the two parts are not removed.
      columns = new Column[superColumns.length + thisColumns.length];
      System.arraycopy(superColumns, 0, columns, 0, superColumns.length);
      System.arraycopy(thisColumns, 0, columns, superColumns.length, thisColumns.length);
      return columns;
    }
  }

  public synchronized Column[] getColumns(Table table) {
    if (_columnsBufferForTable == null) {
      _columnsBufferForTable = new HashMap();
    }
    Column[] result = (Column[]) _columnsBufferForTable.get(table);
    // A stored null result still counts as a miss, so a table in which this field has no columns
    // is recomputed on every call.
    if ((result == null) || (!isValidClassCID(_columnsBufferForTableCID))) {
      // A stale CID discards every cached table, not just the one asked for, before the fresh
      // entry is stored under the current CID.
      if (!isValidClassCID(_columnsBufferForTableCID)) {
        _columnsBufferForTable.clear();
      }
      result = getColumnsInternal(table);
      _columnsBufferForTable.put(table, result);
      _columnsBufferForTableCID = getActualClassCID();
    }
    return result;
  }

  private Column[] getColumnsInternal(Table table) {
    if (_virtual == false) {
      List columnsForTableList = (List) _columnsForTable.get(table);
      if (columnsForTableList != null) {
        return (Column[]) columnsForTableList.toArray(initialColumnArray);
      } else {
        // null rather than an empty array signals that the field has no own columns in this table.
        return null;
      }
    } else {
      // virtual field: combine the columns of the super class field with the own ones
      Column[] columnsForTable = null;
      Column[] superColumnsForTable =
          _declaringClass.getMappingSuperClass().getField(getName()).getColumns(table);
      Column[] thisColumnsForTable = null;
      List thisColumnsForTableList = (List) _columnsForTable.get(table);
      if (thisColumnsForTableList != null) {
        thisColumnsForTable = (Column[]) thisColumnsForTableList.toArray(initialColumnArray);
      }
      // Null means no columns on that side: both null gives null, one null returns the other
      // side's array as is, and only when both exist is a new super-first array built, e.g. super
      // [A] plus own [B, C] gives [A, B, C].
      if ((superColumnsForTable == null) && (thisColumnsForTable == null)) {
        return null;
      } else {
        if (superColumnsForTable == null) {
          return thisColumnsForTable;
        } else {
          if (thisColumnsForTable == null) {
            return superColumnsForTable;
          } else {
            columnsForTable =
                new Column[superColumnsForTable.length + thisColumnsForTable.length];
            System.arraycopy(superColumnsForTable, 0, columnsForTable, 0,
                superColumnsForTable.length);
            System.arraycopy(thisColumnsForTable, 0, columnsForTable, superColumnsForTable.length,
                thisColumnsForTable.length);
            return columnsForTable;
          }
        }
      }
    }
  }

  public synchronized MappingRelationship createMappingRelationship(
      int multiplicity, boolean update) {
    // Invalidates even when the relationship already exists; then the existing instance is
    // returned and the given multiplicity and update are ignored.
    invalidateCID();
    if (_mappingRelationship == null) {
      _mappingRelationship = new MappingRelationshipImpl(this, multiplicity, update);
    }
    return _mappingRelationship;
  }

  public synchronized MappingRelationship createMappingRelationship(
      int multiplicity, boolean join, boolean update) {
    invalidateCID();
    if (_mappingRelationship == null) {
      _mappingRelationship = new MappingRelationshipImpl(this, multiplicity, join, update);
    }
    return _mappingRelationship;
  }

  public synchronized MappingRelationship getMappingRelationship() {
    return _mappingRelationship;
  }

  public synchronized void accept(MappingVisitor mappingVisitor) throws Exception {
    mappingVisitor.visitMappingFieldPre(this);
    // Visit order: field pre, then the whole relationship subtree, then field post.
    if (_mappingRelationship != null) {
      _mappingRelationship.accept(mappingVisitor);
    }
    mappingVisitor.visitMappingFieldPost(this);
  }

  /**
   * Invalidate the CID of the declaring class
   */
  private void invalidateCID() {
    _declaringClass.invalidateClassCID();
  }

  synchronized boolean isValidClassCID(long CID) {
    return _declaringClass.isValidClassCID(CID);
  }

  synchronized long getActualClassCID() {
    return _declaringClass.getActualClassCID();
  }

  /**
   * Method for debug support.
   */
  public synchronized String toString() {
    return new StringBuffer().append("MappingField[name = ").append(getName()).
        append(", DeclaringClass = ").append(_declaringClass).append("]").toString();

  }
}
