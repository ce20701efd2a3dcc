/*
 * Stores field values in a map keyed by boxed field number, so a value written by one store method
 * can be read by any fetch method whose cast accepts it. The numeric fetches go through Number, so
 * a value stored as one numeric type comes back converted to another.
 */
package com.sap.jdo.common.query.util.type;

import com.sap.jdo.FieldManager;

import java.util.HashMap;

/**
 * Keeps the values stored into it by field number, boxed, so that any of them can be fetched back,
 * also as an object. A field that was never stored is fetched as null, false or 0.
 */
public class SimpleFieldManager implements FieldManager {

    /**
     * One entry per field number stored; a later store to the same number replaces the earlier
     * value.
     */
    private final HashMap values = new HashMap();

    private Object get(int fieldNumber) {
        return values.get(new Integer(fieldNumber));
    }

    private void put(int fieldNumber, Object value) {
        // The numeric and boolean stores box their values first; strings and objects are kept as
        // given, null included.
        values.put(new Integer(fieldNumber), value);
    }

    public void storeBooleanField(int fieldNumber, boolean value) {
        put(fieldNumber, Boolean.valueOf(value));
    }

    public boolean fetchBooleanField(int fieldNumber) {
        Object value = get(fieldNumber);
        // A stored value that is not a Boolean makes this cast throw ClassCastException.
        return value != null && ((Boolean) value).booleanValue();
    }

    public void storeCharField(int fieldNumber, char value) {
        put(fieldNumber, new Character(value));
    }

    public char fetchCharField(int fieldNumber) {
        Object value = get(fieldNumber);
        // Needs a Character; a number stored under this field fails the cast.
        return value == null ? 0 : ((Character) value).charValue();
    }

    public void storeByteField(int fieldNumber, byte value) {
        put(fieldNumber, new Byte(value));
    }

    public byte fetchByteField(int fieldNumber) {
        Object value = get(fieldNumber);
        // Narrows like a Java cast: an int 300 stored here comes back as byte 44, and a double 2.9
        // as 2.
        return value == null ? 0 : ((Number) value).byteValue();
    }

    public void storeShortField(int fieldNumber, short value) {
        put(fieldNumber, new Short(value));
    }

    public short fetchShortField(int fieldNumber) {
        Object value = get(fieldNumber);
        return value == null ? 0 : ((Number) value).shortValue();
    }

    public void storeIntField(int fieldNumber, int value) {
        put(fieldNumber, new Integer(value));
    }

    public int fetchIntField(int fieldNumber) {
        Object value = get(fieldNumber);
        // A stored long beyond the int range wraps around, for example 2147483648 comes back as
        // -2147483648.
        return value == null ? 0 : ((Number) value).intValue();
    }

    public void storeLongField(int fieldNumber, long value) {
        put(fieldNumber, new Long(value));
    }

    public long fetchLongField(int fieldNumber) {
        Object value = get(fieldNumber);
        return value == null ? 0 : ((Number) value).longValue();
    }

    public void storeFloatField(int fieldNumber, float value) {
        put(fieldNumber, new Float(value));
    }

    public float fetchFloatField(int fieldNumber) {
        Object value = get(fieldNumber);
        return value == null ? 0 : ((Number) value).floatValue();
    }

    public void storeDoubleField(int fieldNumber, double value) {
        put(fieldNumber, new Double(value));
    }

    public double fetchDoubleField(int fieldNumber) {
        Object value = get(fieldNumber);
        return value == null ? 0 : ((Number) value).doubleValue();
    }

    public void storeStringField(int fieldNumber, String value) {
        put(fieldNumber, value);
    }

    public String fetchStringField(int fieldNumber) {
        // A field stored through storeObjectField with a non-String value fails this cast.
        return (String) get(fieldNumber);
    }

    public void storeObjectField(int fieldNumber, Object value) {
        put(fieldNumber, value);
    }

    public Object fetchObjectField(int fieldNumber) {
        return get(fieldNumber);
    }
}
