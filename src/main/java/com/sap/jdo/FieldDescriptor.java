package com.sap.jdo;

import com.sap.jdo.model.jdo.JDOField;

import java.lang.reflect.Field;

/** FieldDescriptor describes a field of a class.
 */
public interface FieldDescriptor {
    /** Returns the class descriptor of this field's declaring class.
     */
    public ClassDescriptor getDeclaringClassDescriptor();

    /** Return the inverse field descriptor of this field if available otherwise null.
     */
    public FieldDescriptor getInverseFieldDescriptor();

    /** Returns the field's name. */
    public String getName();

    /** Returns this field's absolute field number including inherited fields.
     */
    public int getFieldNumber();

    /** Returns the reflections field instance for this field descriptor if requested otherwise null.
     */
    public Field getJavaField();

    /** Returns the cached metadata index for the field. If the field does not have metadata, the cached entry is set to nul.
     */
    public JDOField getJDOField();

    /** Returns the field's type.
     */
    public Class getType();

    /** If this field is a collection, the field's element type is returned otherwise null.
     */
    public Class getElementType();

    /** If this field is a map, the field's key type is returned otherwise null.
     */
    public Class getKeyType();

    /** If this field is a map, the field's value type is returned otherwise null.
     */
    public Class getValueType();

    /** Returns true when the field is decalred persistent; otherwise false.
     */
    public boolean isPersistent();

    /** Returns true when the field is a relationship field; otherwise false.
     */
    public boolean isRelationship();

    /** Returns true when the field is supported second class mutable; otherwise false.
     */
    public boolean isSupportedSCOType();

    /** Sets the field to the given value.
     */
    public void updateField(StateManagerInternal stateManager,
                            Object newValue);

    /** Gets the field from the given instance and inserts a second class object
     * wrapper around the field value, if the field is supported SCO.
     */
    public Object getFieldValue(PersistenceManagerInternal persistenceManager,
                                Object instance);

    /** Gets the field from the given instance.
     */
    public Object getFieldValue(Object instance);
}
