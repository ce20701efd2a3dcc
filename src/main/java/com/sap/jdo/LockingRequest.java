/*
 * Gathers the primary-key values of one persistent object into one column-name-to-value map per
 * table its mapping class spans, so the lock server can be called table by table. A JDO helper
 * copies key fields out of an object id by calling the store methods here; each boxes its value
 * and hands it to put. The maps are created once and then filled in place, so callers that share
 * one request, as LockingImpl.process does, copy keys and read both arrays under the same lock.
 */
package com.sap.jdo;

import com.sap.jdo.sql.catalog.Column;
import com.sap.jdo.sql.catalog.Table;
import com.sap.jdo.sql.mapping.MappingClass;
import com.sap.jdo.sql.mapping.MappingField;

import java.util.HashMap;
import java.util.Map;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.spi.PersistenceCapable;

public
class LockingRequest
  implements PersistenceCapable.ObjectIdFieldConsumer
{
  private MappingClass _mappingClass;
  private Table[] _tables;
  private String[] _tableNames;
  private Map[] _primaryKeyMaps;

  /**
   * Every call builds a fresh request with its own empty maps.
   */
  public static LockingRequest getLockingRequest(MappingClass mappingClass)
  {
    return new LockingRequest(mappingClass);
  }

  private
  LockingRequest(MappingClass mappingClass)
  {
    _mappingClass = mappingClass;

    _tables = mappingClass.getTables();

    _tableNames = new String[_tables.length];

    for(int i=0; i < _tableNames.length; i++)
    {
      _tableNames[i] = _tables[i].getName();
    }

    // Index i of this array and of the table names both describe the table at index i of
    // getTables().
    _primaryKeyMaps = new Map[_tables.length];

    for(int i=0; i < _tables.length; i++)
    {
      _primaryKeyMaps[i] = new HashMap();
    }
  }

  public
  String[] getTableNames()
  {
    // Returns the internal array, not a copy.
    return _tableNames;
  }

  public
  Map[] getPrimaryKeyMapNames()
  {
    return _primaryKeyMaps;
  }

  private
  void put(int fieldNumber, Object value)
  {
    MappingField mappingField = _mappingClass.getField(fieldNumber);

    for (int i=0; i < _tables.length; i++)
    {
      Column[] columns = mappingField.getColumns(_tables[i]);

      // Each key field must map to exactly one column in every table. For example, key field 0
      // holding 7 on a class over two tables puts its column name with 7 into both maps; maps are
      // never cleared, so a later value for the same column overwrites it.
      if (columns.length != 1)
      {
        throw new JDOFatalInternalException("ASSERTION FAILED: number of columns != 1");
      }

      _primaryKeyMaps[i].put(columns[0].getName(), value);
    }
  }

  public
  void storeBooleanField(int fieldNumber, boolean value)
  {
    put(fieldNumber, new Boolean(value));
  }

  public
  void storeByteField(int fieldNumber, byte value)
  {
    put(fieldNumber, new Byte(value));
  }

  public
  void storeCharField(int fieldNumber, char value)
  {
    put(fieldNumber, new Character(value));
  }

  public
  void storeDoubleField(int fieldNumber, double value)
  {
    put(fieldNumber, new Double(value));
  }

  public
  void storeFloatField(int fieldNumber, float value)
  {
    put(fieldNumber, new Float(value));
  }

  public
  void storeIntField(int fieldNumber, int value)
  {
    put(fieldNumber, new Integer(value));
  }

  public
  void storeLongField(int fieldNumber, long value)
  {
    put(fieldNumber, new Long(value));
  }

  public
  void storeObjectField(int fieldNumber, Object value)
  {
    put(fieldNumber, value);
  }

  public
  void storeShortField(int fieldNumber, short value)
  {
    put(fieldNumber, new Short(value));
  }

  public
  void storeStringField(int fieldNumber, String value)
  {
    put(fieldNumber, value);
  }
}
