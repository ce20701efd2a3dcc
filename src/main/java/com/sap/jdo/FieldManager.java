package com.sap.jdo;

/** FieldManager defines field stores and fetches.
 */
public interface FieldManager {
    /** Stores the boolean value into the field described by the field number.
     */
    void storeBooleanField(int fieldNumber, boolean value);

    /** Fetches a boolean value from the field described by the field number.
     */
    boolean fetchBooleanField(int fieldNumber);

    /** Stores the char value into the field described by the field number.
     */
    void storeCharField(int fieldNumber, char value);

    /** Fetches a char value from the field described by the field number.
     */
    char fetchCharField(int fieldNumber);

    /** Stores the byte value into the field described by the field number.
     */
    void storeByteField(int fieldNumber, byte value);

    /** Fetches a byte value from the field described by the field number.
     */
    byte fetchByteField(int fieldNumber);

    /** Stores the short value into the field described by the field number.
     */
    void storeShortField(int fieldNumber, short value);

    /** Fetches a short value from the field described by the field number.
     */
    short fetchShortField(int fieldNumber);

    /** Stores the int value into the field described by the field number.
     */
    void storeIntField(int fieldNumber, int value);

    /** Fetches a int value from the field described by the field number.
     */
    int fetchIntField(int fieldNumber);

    /** Stores the long value into the field described by the field number.
     */
    void storeLongField(int fieldNumber, long value);

    /** Fetches a long value from the field described by the field number.
     */
    long fetchLongField(int fieldNumber);

    /** Stores the float value into the field described by the field number.
     */
    void storeFloatField(int fieldNumber, float value);

    /** Fetches a float value from the field described by the field number.
     */
    float fetchFloatField(int fieldNumber);

    /** Stores the double value into the field described by the field number.
     */
    void storeDoubleField(int fieldNumber, double value);

    /** Fetches a double value from the field described by the field number.
     */
    double fetchDoubleField(int fieldNumber);

    /** Stores the String value into the field described by the field number.
     */
    void storeStringField(int fieldNumber, String value);

    /** Fetches a String value from the field described by the field number.
     */
    String fetchStringField(int fieldNumber);

    /** Stores the Object value into the field described by the field number.
     */
    void storeObjectField(int fieldNumber, Object value);

    /** Fetches a Object value from the field described by the field number.
     */
    Object fetchObjectField(int fieldNumber);
}
