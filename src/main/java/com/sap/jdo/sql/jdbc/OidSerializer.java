/*
 * Writes object id key fields to a byte stream in the form OidDeserializer reads, acting as the
 * field consumer for an object id. Each store writes the field number as an int, then the value
 * with the matching DataOutputStream method, so the order of store calls fixes the byte layout.
 * IOExceptions become JDOFatalDataStoreException, and object fields are not supported.
 */
package com.sap.jdo.sql.jdbc;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.spi.PersistenceCapable;

public class OidSerializer implements PersistenceCapable.ObjectIdFieldConsumer {
  
  /**
   * Wraps the caller's stream; nothing here flushes or closes it, so that is left to the caller.
   */
  private DataOutputStream out;
  
  /** Creates a new instance of OidSerializer */
  public OidSerializer(OutputStream stream) {
    out = new DataOutputStream(stream);
  }
  
  /** Store boolean field */
  public void storeBooleanField(int fieldNumber, boolean value) {
    try {
      // Example: storeIntField(3, 42) writes eight bytes, four for 3 and four for 42; a boolean
      // field takes four bytes plus one.
      out.writeInt(fieldNumber);
      out.writeBoolean(value);
    } catch (IOException e) {
      throw new JDOFatalDataStoreException("Unexpected IOException thrown", e);
    }
  }
  
  /** Store byte field */
  public void storeByteField(int fieldNumber, byte value) {
    try {
      out.writeInt(fieldNumber);
      out.writeByte(value);
    } catch (IOException e) {
      throw new JDOFatalDataStoreException("Unexpected IOException thrown", e);
    }
  }
  
  /** Store char field */
  public void storeCharField(int fieldNumber, char value) {
    try {
      out.writeInt(fieldNumber);
      out.writeChar(value);
    } catch (IOException e) {
      throw new JDOFatalDataStoreException("Unexpected IOException thrown", e);
    }
  }
  
  /** Store double field */
  public void storeDoubleField(int fieldNumber, double value) {
    try {
      out.writeInt(fieldNumber);
      out.writeDouble(value);
    } catch (IOException e) {
      throw new JDOFatalDataStoreException("Unexpected IOException thrown", e);
    }
  }
  
  /** Store float field */
  public void storeFloatField(int fieldNumber, float value) {
    try {
      out.writeInt(fieldNumber);
      out.writeFloat(value);
    } catch (IOException e) {
      throw new JDOFatalDataStoreException("Unexpected IOException thrown", e);
    }
  }
  
  /** Store int field */
  public void storeIntField(int fieldNumber, int value) {
    try {
      out.writeInt(fieldNumber);
      out.writeInt(value);
    } catch (IOException e) {
      throw new JDOFatalDataStoreException("Unexpected IOException thrown", e);
    }
  }
  
  /** Store long field */
  public void storeLongField(int fieldNumber, long value) {
    try {
      out.writeInt(fieldNumber);
      out.writeLong(value);
    } catch (IOException e) {
      throw new JDOFatalDataStoreException("Unexpected IOException thrown", e);
    }
  }
  
  /** Store object field */
  public void storeObjectField(int fieldNumber, Object value) {
    throw new UnsupportedOperationException("Not yet supported");
  }
  
  /** Store short field */
  public void storeShortField(int fieldNumber, short value) {
    try {
      out.writeInt(fieldNumber);
      out.writeShort(value);
    } catch (IOException e) {
      throw new JDOFatalDataStoreException("Unexpected IOException thrown", e);
    }
  }
  
  /** Store String field */
  public void storeStringField(int fieldNumber, String value) {
    try {
      out.writeInt(fieldNumber);
      // writeUTF writes a two-byte length and then modified UTF-8. A string whose encoding exceeds
      // 65535 bytes therefore throws UTFDataFormatException, which is reported as
      // JDOFatalDataStoreException.
      out.writeUTF(value);
    } catch (IOException e) {
      throw new JDOFatalDataStoreException("Unexpected IOException thrown", e);
    }
  }
  
}
