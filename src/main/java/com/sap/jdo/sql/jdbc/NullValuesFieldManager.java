/*
 * Records which fields of an object hold null, fed through the FieldManager store calls. Only
 * storeStringField and storeObjectField add anything: a null value adds its field number, as an
 * Integer, to a set the caller reads with getNullValues. Primitive stores are ignored, since
 * primitives cannot be null, and every fetch throws UnsupportedOperationException.
 */
package com.sap.jdo.sql.jdbc;

import com.sap.jdo.FieldManager;

import java.util.HashSet;
import java.util.Set;

public class NullValuesFieldManager implements FieldManager {
  /**
   * Each field number appears once however often it is stored as null; getNullValues returns this
   * same set, not a copy.
   */
  private Set _nullValues = new HashSet();
  
  public Set getNullValues() {
    return _nullValues;
  }
  
  public void storeBooleanField(int fieldNum, boolean value) {
  }
  
  public boolean fetchBooleanField(int fieldNum) {
    throw new UnsupportedOperationException();
  }
  
  public void storeCharField(int fieldNum, char value) {
  }
  
  public char fetchCharField(int fieldNum) {
    throw new UnsupportedOperationException();
  }
  
  public void storeByteField(int fieldNum, byte value) {
  }
  
  public byte fetchByteField(int fieldNum) {
    throw new UnsupportedOperationException();
  }
  
  public void storeShortField(int fieldNum, short value) {
  }
  
  public short fetchShortField(int fieldNum) {
    throw new UnsupportedOperationException();
  }
  
  public void storeIntField(int fieldNum, int value) {
  }
  
  public int fetchIntField(int fieldNum) {
    throw new UnsupportedOperationException();
  }
  
  public void storeLongField(int fieldNum, long value) {
  }
  
  public long fetchLongField(int fieldNum) {
    throw new UnsupportedOperationException();
  }
  
  public void storeFloatField(int fieldNum, float value) {
  }
  
  public float fetchFloatField(int fieldNum) {
    throw new UnsupportedOperationException();
  }
  
  public void storeDoubleField(int fieldNum, double value) {
  }
  
  public double fetchDoubleField(int fieldNum) {
    throw new UnsupportedOperationException();
  }
  
  public void storeStringField(int fieldNum, String value) {
    // Example: storeStringField(4, null) adds 4, while storeStringField(4, "x") adds nothing and
    // does not remove an earlier 4.
    if (value == null) _nullValues.add(new Integer(fieldNum));
  }
  
  public String fetchStringField(int fieldNum) {
    throw new UnsupportedOperationException();
  }
  
  public void storeObjectField(int fieldNum, Object value) {
    if (value == null) _nullValues.add(new Integer(fieldNum));
  }
  
  public Object fetchObjectField(int fieldNum) {
    throw new UnsupportedOperationException();
  }
  
}
