/*
 * Passes one object value from a store call to a later fetch and ignores the field number. Every
 * primitive and String accessor throws UnsupportedOperationException. The stored flag tells a
 * caller whether a value has been stored and not yet fetched.
 */
package com.sap.jdo.sql.jdbc;

import com.sap.jdo.FieldManager;

/**
The JDBC FieldManager only carries a single object value
by storeObjectField()/fetchObjectField(); all other field types are unsupported.
*/

public class JDBCFieldManager implements FieldManager {
  /**
   * Holds the last value given to storeObjectField; fetching does not clear it.
   */
  private Object objectValue = null;
  /**
   * Set to true by storeObjectField and back to false by the next fetchObjectField.
   */
  private boolean stored = false;
  
  public boolean isStored() {
    return stored;
  }
  
  /**
   * Each primitive and String method throws UnsupportedOperationException, so callers must route
   * every field through the object methods.
   */
  public void storeBooleanField(int fieldNum, boolean value) {
    throw new UnsupportedOperationException("Method not used");
  }

  public boolean fetchBooleanField(int fieldNum) {
    throw new UnsupportedOperationException("Method not used");
  }

  public void storeCharField(int fieldNum, char value) {
    throw new UnsupportedOperationException("Method not used");
  }

  public char fetchCharField(int fieldNum) {
    throw new UnsupportedOperationException("Method not used");
  }

  public void storeByteField(int fieldNum, byte value) {
    throw new UnsupportedOperationException("Method not used");
  }

  public byte fetchByteField(int fieldNum) {
    throw new UnsupportedOperationException("Method not used");
  }

  public void storeShortField(int fieldNum, short value) {
    throw new UnsupportedOperationException("Method not used");
  }

  public short fetchShortField(int fieldNum) {
    throw new UnsupportedOperationException("Method not used");
  }

  public void storeIntField(int fieldNum, int value) {
    throw new UnsupportedOperationException("Method not used");
  }

  public int fetchIntField(int fieldNum) {
    throw new UnsupportedOperationException("Method not used");
  }

  public void storeLongField(int fieldNum, long value) {
    throw new UnsupportedOperationException("Method not used");
  }

  public long fetchLongField(int fieldNum) {
    throw new UnsupportedOperationException("Method not used");
  }

  public void storeFloatField(int fieldNum, float value) {
    throw new UnsupportedOperationException("Method not used");
  }

  public float fetchFloatField(int fieldNum) {
    throw new UnsupportedOperationException("Method not used");
  }

  public void storeDoubleField(int fieldNum, double value) {
    throw new UnsupportedOperationException("Method not used");
  }

  public double fetchDoubleField(int fieldNum) {
    throw new UnsupportedOperationException("Method not used");
  }

  public void storeStringField(int fieldNum, String value) {
    throw new UnsupportedOperationException("Method not used");
  }

  public String fetchStringField(int fieldNum) {
    throw new UnsupportedOperationException("Method not used");
  }

  /**
   * Any field number overwrites the single slot: storeObjectField(2, a) followed by
   * storeObjectField(5, b) leaves only b.
   */
  public void storeObjectField(int fieldNum, Object value) {
    stored = true;
    objectValue = value;
  }

  /**
   * Clears the stored flag but keeps the value. After storeObjectField(1, x), fetchObjectField(9)
   * returns x and isStored becomes false, and a second fetch still returns x.
   */
  public Object fetchObjectField(int fieldNum) {
    stored = false;
    return objectValue;
  }
}
