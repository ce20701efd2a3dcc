package com.sap.jdo.common.query.util.type;

import com.sap.jdo.ClassDescriptor;
import com.sap.jdo.FieldDescriptor;
import com.sap.jdo.PersistenceManagerInternal;
import com.sap.jdo.StateManagerInternal;
import com.sap.jdo.model.jdo.JDOField;
import com.sap.jdo.query.JDOQueryException;

import java.lang.reflect.Field;

import javax.jdo.I18NHelper;
import javax.jdo.JDOFatalInternalException;

/**
 * Reflection-backed field descriptor for which every JDO metadata query answers null, false or -1.
 */
public class FieldInfo implements FieldDescriptor {

    protected ClassType classType;

    protected Field field;

    /**
     *  The resource bundle
     */
    protected static final I18NHelper msg = I18NHelper.getInstance("com.sap.jdo.common.query.Bundle");

    protected FieldInfo(Field javaField, ClassType type) {
        super();
        // A null field is an internal error, not a query error, so it fails with
        // JDOFatalInternalException.
        if (javaField == null) {
            throw new JDOFatalInternalException(
                msg.msg( "ERR_MissingField", "FieldInfo.<init>"));
        }
        classType = type;
        field = javaField;
    }

    /**
     * Returns the descriptor of the declaring class.
     * @return the descriptor of the declaring class.
     */
    public ClassDescriptor getDeclaringClassDescriptor() {
        return classType;
    }

    /**
     * Returns the descriptor of the inverse field, if there is any.
     * @return the descriptor of the inverse field, or <code>null</code>.
     */
    public FieldDescriptor getInverseFieldDescriptor() {
        return null;
    }

    /**
     * Returns the name of the field.
     * @return the name of the field.
     */
    public String getName() {
        return field.getName();
    }

    /**
     * Returns the field number of this field.
     * @return the field number of this field.
     * @see #updateField
     */
    public int getFieldNumber() {
        // -1 marks that this field has no JDO field number.
        return -1;
    }

    /**
     * Returns the java field.
     * @return the java field.
     */
    public Field getJavaField() {
        return field;
    }

    /**
     * Returns the meta information for this field.
     * @return the meta information for this field.
     */
    public JDOField getJDOField() {
        return null;
    }

    /**
     * Returns the declared type of the java field.
     * @return the field type.
     */
    public Class getType() {
        // Declared type, not runtime type: a field declared as Object reports Object even when it
        // holds a String.
        return getJavaField().getType();
    }

    /**
     * Returns the element type if this field has any. This is only
     * non <code>null</code> if the type of the collection field 
     * is not <code>java.lang.Object</code>, or if it is a array.
     * @return the element type, or <code>null</code>.
     */
    public Class getElementType() {
        return null;
    }

    /**
     * Returns the key type if this field has any. This is only
     * non <code>null</code> if the type of the map field is
     * not <code>java.lang.Object</code>.
     * @return the key type, or <code>null</code>.
     */
    public Class getKeyType() {
        return null;
    }

    /**
     * Returns the value type if this field has any. This is only
     * non <code>null</code> if the type of the map field is
     * not <code>java.lang.Object</code>.
     * @return the value type, or <code>null</code>.
     */
    public Class getValueType() {
        return null;
    }

    /**
     * Returns flag for JDO persistence support.
     * @return <code>true</code> if this field is persistent.
     * @see {@link ClassDescriptor#getPersistentFieldDescriptors}
     * @see {@link ClassDescriptor#getDeclaredPersistentFieldDescriptors}
     */
    public boolean isPersistent() {
        return false;
    }

    /**
     * Returns flag for JDO relationship support.
     * @return <code>true</code> if this type supports JDO relationship between objects.
     * @see {@link ClassDescriptor#getRelationshipFieldDescriptors}
     * @see {@link ClassDescriptor#getDeclaredRelationshipFieldDescriptors}
     */
    public boolean isRelationship() {
        return false;
    }

    /**
     * Returns flag for JDO Second Class Object (SCO) support.
     * @return <code>true</code> if this field is of an SCO.
     */
    public boolean isSupportedSCOType() {
        return false;
    }

    /**
    * Called from the StateManager. Does nothing for fields of
    * non persistence capable classes.
    *
    * @param sm The StateManager
    * @see StateManagerInternal
    */
    public void updateField(StateManagerInternal sm, Object newValue) {
        // Both arguments are ignored and nothing is written back.
        return;
    }

    /**
     * Returns the value of this field in the given object instance.
     * @return the value of this field.
     */
    public Object getFieldValue(PersistenceManagerInternal pm, Object obj) {
        // The persistence manager is not used; the value is read by plain reflection.
        return getFieldValue(obj);
    }

    /**
     * Returns the value of the field.
     * @param obj the object that contains the field.
     * @return the value of the field.
     */
    public Object getFieldValue(Object obj) {
        // For a static field obj is ignored. For an instance field obj must be of the declaring
        // class, else Field.get throws IllegalArgumentException, or NullPointerException when obj
        // is null. Primitive values come back boxed, so an int field yields an Integer.
        try {
            return getJavaField().get(obj);
        }
        catch (IllegalAccessException ex) {
            // IllegalAccessException is rewrapped with its cause kept; other exceptions from
            // Field.get propagate unchanged.
            throw new JDOQueryException(
                msg.msg("EXC_CannotAccessField", getName(), classType.getName()),
                ex);
        }
    }

}
