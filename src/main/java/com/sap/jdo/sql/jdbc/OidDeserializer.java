/*
 * Reads object id key fields back from a byte stream written by OidSerializer, acting as the field
 * supplier for an object id. Each value is stored as an int field number followed by the value.
 * Fields must therefore be fetched in the same order and with the same types as they were written.
 * A field number that does not match, or any IOException such as reaching the end of the stream,
 * becomes a JDOFatalDataStoreException. Object fields are not supported and throw
 * UnsupportedOperationException.
 */
package com.sap.jdo.sql.jdbc;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.jdo.JDOFatalDataStoreException;
import javax.jdo.spi.PersistenceCapable;

public class OidDeserializer implements PersistenceCapable.ObjectIdFieldSupplier {
  
  /**
   * Reads big-endian primitives, matching what DataOutputStream writes.
   */
  private DataInputStream in;
  
  /** Creates a new instance of OidDeserializer */
  public OidDeserializer(InputStream stream) {
    in = new DataInputStream(stream);
  }
  
  /** Fetch boolean field */
  public boolean fetchBooleanField(int fieldNumber) {
    try {
      // The leading int is consumed even when it does not match, so after a mismatch the stream is
      // no longer aligned on a field.
      if (fieldNumber != in.readInt())
        throw new JDOFatalDataStoreException("Wrong fieldNumber");
      return in.readBoolean();
    } catch (IOException e) {
      throw new JDOFatalDataStoreException("Unexpected IOException thrown", e);
    }
  }
  
  /** Fetch byte field */
  public byte fetchByteField(int fieldNumber) {
    try {
      if (fieldNumber != in.readInt())
        throw new JDOFatalDataStoreException("Wrong fieldNumber");
      return in.readByte();
    } catch (IOException e) {
      throw new JDOFatalDataStoreException("Unexpected IOException thrown", e);
    }
  }
  
  /** Fetch char field */
  public char fetchCharField(int fieldNumber) {
    try {
      if (fieldNumber != in.readInt())
        throw new JDOFatalDataStoreException("Wrong fieldNumber");
      return in.readChar();
    } catch (IOException e) {
      throw new JDOFatalDataStoreException("Unexpected IOException thrown", e);
    }
  }
  
  /** Fetch double field */
  public double fetchDoubleField(int fieldNumber) {
    try {
      if (fieldNumber != in.readInt())
        throw new JDOFatalDataStoreException("Wrong fieldNumber");
      return in.readDouble();
    } catch (IOException e) {
      throw new JDOFatalDataStoreException("Unexpected IOException thrown", e);
    }
  }
  
  /** Fetch float field */
  public float fetchFloatField(int fieldNumber) {
    try {
      if (fieldNumber != in.readInt())
        throw new JDOFatalDataStoreException("Wrong fieldNumber");
      return in.readFloat();
    } catch (IOException e) {
      throw new JDOFatalDataStoreException("Unexpected IOException thrown", e);
    }
  }
  
  /** Fetch int field */
  public int fetchIntField(int fieldNumber) {
    try {
      if (fieldNumber != in.readInt())
        throw new JDOFatalDataStoreException("Wrong fieldNumber");
      // The first readInt is the field number and the second is the value: storeIntField(3, 42) is
      // read back as 3, then 42.
      return in.readInt();
    } catch (IOException e) {
      throw new JDOFatalDataStoreException("Unexpected IOException thrown", e);
    }
  }
  
  /** Fetch long field */
  public long fetchLongField(int fieldNumber) {
    try {
      if (fieldNumber != in.readInt())
        throw new JDOFatalDataStoreException("Wrong fieldNumber");
      return in.readLong();
    } catch (IOException e) {
      throw new JDOFatalDataStoreException("Unexpected IOException thrown", e);
    }
  }
  
  /** Fetch object field */
  public Object fetchObjectField(int fieldNumber) {
    throw new UnsupportedOperationException("Not yet supported");
  }
  
  /** Fetch short field */
  public short fetchShortField(int fieldNumber) {
    try {
      if (fieldNumber != in.readInt())
        throw new JDOFatalDataStoreException("Wrong fieldNumber");
      return in.readShort();
    } catch (IOException e) {
      throw new JDOFatalDataStoreException("Unexpected IOException thrown", e);
    }
  }
  
  /** Fetch String field */
  public String fetchStringField(int fieldNumber) {
    try {
      if (fieldNumber != in.readInt())
        throw new JDOFatalDataStoreException("Wrong fieldNumber");
      // readUTF expects a two-byte length followed by modified UTF-8, the form writeUTF produces.
      return in.readUTF();
    } catch (IOException e) {
      throw new JDOFatalDataStoreException("Unexpected IOException thrown", e);
    }
  }
  
}
