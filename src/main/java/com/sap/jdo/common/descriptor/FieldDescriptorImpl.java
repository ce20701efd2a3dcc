package com.sap.jdo.common.descriptor;

import com.sap.jdo.ClassDescriptor;
import com.sap.jdo.FieldDescriptor;
import com.sap.jdo.FieldManager;
import com.sap.jdo.PersistenceManagerInternal;
import com.sap.jdo.StateManagerInternal;
import com.sap.jdo.common.query.util.type.SimpleFieldManager;
import com.sap.jdo.model.jdo.JDOClass;
import com.sap.jdo.model.jdo.JDOCollection;
import com.sap.jdo.model.jdo.JDOField;
import com.sap.jdo.model.jdo.JDOMap;
import com.sap.jdo.model.jdo.JDORelationship;

import java.lang.reflect.Field;

import javax.jdo.I18NHelper;
import javax.jdo.JDOException;
import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.spi.PersistenceCapable;

/**
 * Describes one field. It is built either from JDO metadata, which supplies the field number and
 * relationship data, or from reflection alone. A reflection-only descriptor has number -1, is
 * neither persistent nor a relationship, and has no inverse.
 */
public class FieldDescriptorImpl
  implements FieldDescriptor {

  protected String name;

  protected java.lang.reflect.Field field;

  protected JDOField jdoField;

  protected FieldDescriptor inverseFieldDesc;

  protected ClassDescriptor declaringClassDesc;

  protected boolean isRelationship;

  protected boolean isPersistent;

  protected boolean isSupportedSCOType;

  /**
   * -1 means no field number is known. This is the case for every descriptor built by the
   * reflection constructor.
   */
  protected int fieldNumber = -1;

  protected Class type;

  protected Class elementType;

  protected Class keyType;

  protected Class valueType;

  protected static final I18NHelper msg = I18NHelper.getInstance("com.sap.jdo.common.descriptor.Bundle");

  /**
   * Creates a new instance of FieldDescriptorImpl.
   * 
   * @param jdoField
   *          The JDOField.
   * @param declaringClassDesc
   *          The ClassDescriptor of the declaringClass.
   */
  protected FieldDescriptorImpl(JDOField jdoField, ClassDescriptor declaringClassDesc) {

    this.name = jdoField.getName();
    this.declaringClassDesc = declaringClassDesc;
    this.field = null;
    this.jdoField = jdoField;
    this.type = (Class)jdoField.getType();
    this.fieldNumber = jdoField.getFieldNumber();
    this.isRelationship = jdoField.isRelationship();
    this.isPersistent = jdoField.isPersistent();
    // Reads pmf from the declaring descriptor, so declaringClassDesc must be a ClassDescriptorImpl
    // whose pmf is already assigned.
    initializeRelationshipInformation();
  }

  /**
   * Creates a new instance of FieldDescriptorImpl.
   * 
   * @param field
   *          The java.lang.reflect.Field.
   * @param declaringClassDesc
   *          The ClassDescriptor of the declaringClass.
   */
  protected FieldDescriptorImpl(java.lang.reflect.Field field, ClassDescriptor declaringClassDesc) {

    this.name = field.getName();
    this.declaringClassDesc = declaringClassDesc;
    this.field = field;
    this.jdoField = null;
    this.type = field.getType();
  }

  protected void initializeRelationshipInformation() {
    // A type counts as a supported SCO type when the factory reports a tracked class for it.
    isSupportedSCOType = ((ClassDescriptorImpl)declaringClassDesc).pmf
      .getTrackedClass(getType()) != null;
    if (isRelationship()) {
      JDORelationship jdoRelationship = jdoField.getRelationship();
      if (jdoRelationship instanceof JDOCollection) {
        // Generics relationship information
        elementType = (Class)((JDOCollection)jdoRelationship).getElementType();
      }
      else if (jdoRelationship instanceof JDOMap) {
        // Generics relationship information
        keyType = (Class)((JDOMap)jdoRelationship).getKeyType();
        valueType = (Class)((JDOMap)jdoRelationship).getValueType();
      }
      // The inverse is looked up by name on the descriptor of the class declaring the inverse
      // field. It stays null when that descriptor finds no such field.
      JDORelationship inverseJDORelationship = jdoRelationship.getInverseRelationship();
      if (inverseJDORelationship != null) {
        JDOField inverseJDOField = inverseJDORelationship.getDeclaringField();
        JDOClass inverseJDOClass = inverseJDOField.getDeclaringClass();
        Class inverseClass = (Class)inverseJDOClass.getJavaClass();
        ClassDescriptor inverseClassDesc = ((ClassDescriptorImpl)declaringClassDesc).pmf
          .getClassDescriptor(inverseClass);
        inverseFieldDesc = inverseClassDesc.getFieldDescriptor(inverseJDOField.getName());
      }
    }
  }

  /**
   * Get the ClassDescriptor of the declaring class.
   */
  public ClassDescriptor getDeclaringClassDescriptor() {
    return declaringClassDesc;
  }

  /**
   * Get the FieldDescriptor of the inverseField if it exists.
   * 
   * @return The FieldDescriptor of the inverse relationship side.
   */
  public FieldDescriptor getInverseFieldDescriptor() {
    return inverseFieldDesc;
  }

  /**
   * Get the Name of this field.
   */
  public String getName() {
    return name;
  }

  /**
   * Returns the fieldNumber for the transformed class.
   */
  public int getFieldNumber() {
    return fieldNumber;
  }

  /**
   * Get the corresponding java.lang.reflect.Field for this field.
   */
  public java.lang.reflect.Field getJavaField() {
    // Metadata descriptors resolve the Field lazily and cache it, searching the declaring class
    // and its superclasses. Reflection descriptors already hold it.
    if (field == null) {
      ClassDescriptorImpl dci = (ClassDescriptorImpl)declaringClassDesc;
      this.field = dci.getField(dci.getJavaClass(), this.getName());
    }
    return field;
  }

  /**
   * Get the corresponding JDOField for this field.
   */
  public JDOField getJDOField() {
    return jdoField;
  }

  /**
   * Get the Type of this Field.
   */
  public Class getType() {
    return type;
  }

  /**
   * Get the element type of this Collection field.
   */
  public Class getElementType() {
    return elementType;
  }

  /**
   * Get the key type of this Map field.
   */
  public Class getKeyType() {
    return keyType;
  }

  /**
   * Get the value type of this Map field.
   */
  public Class getValueType() {
    return valueType;
  }

  /**
   * Checks, if the field is a Relationship.
   */
  public boolean isRelationship() {
    return isRelationship;
  }

  /**
   * Checks, if the field is persistent.
   */
  public boolean isPersistent() {
    return isPersistent;
  }

  /**
   * Checks, if the field is a supported SCO type.
   */
  public boolean isSupportedSCOType() {
    return isSupportedSCOType;
  }

  /**
   * Does nothing in this implementation.
   * 
   * @param sm
   *          The state manager internal.
   * @param value
   *          The new value.
   */
  public void updateField(StateManagerInternal sm, Object value) {
  }

  /**
   * Retrieves the value of the field, for a given instance, in the context of a particular
   * pm.
   * 
   * @param pm
   *          The persistence manager internal.
   * @param object
   *          The instance.
   * @return The value of the field.
   */
  public Object getFieldValue(PersistenceManagerInternal pm, Object object) throws JDOException {
    Object value = null;
    // Three cases. An instance without a persistence manager is read by reflection. An instance
    // bound to pm is read through its state manager. An instance bound to any other manager is
    // rejected.
    PersistenceManager instancePM = JDOHelper.getPersistenceManager(object);
    if (instancePM == null) {
      // field value cannot be "managed" safely -> default to simple reflection
      value = getFieldValue(object);
    }
    else if (instancePM.equals(pm)) {
      int fieldNumber = getFieldNumber(object);
      if (fieldNumber == -1) {
        // no field number available -> default to simple reflection
        value = getFieldValue(object);
      }
      else {
        final PersistenceCapable pc = (PersistenceCapable)object;
        final StateManagerInternal sm = pm.findStateManager(pc);
        FieldManager fm = new SimpleFieldManager();
        sm.isLoaded(pc, fieldNumber);
        // The value is provided into a SimpleFieldManager and read back as an object under the
        // same field number.
        sm.provideField(fieldNumber, fm, false);
        value = fm.fetchObjectField(fieldNumber);
      }
    }
    else {
      throw new JDOException(msg.msg("EXC_InstanceBoundToDifferentPM", object));
    }
    return value;
  }

  /**
   * Retrieves the value of the field, for a given instance.
   * 
   * @param object
   *          The instance.
   * @return The value of the field.
   */
  public Object getFieldValue(Object object) throws JDOException {
    try {
      // For primitive fields, Field.get returns the value wrapped in its box type.
      return this.getJavaField().get(object);
    }
    catch (IllegalAccessException ex) {
      throw new JDOException(msg.msg("EXC_CannotAccessField", name, declaringClassDesc.getName()),
          ex);
    }
  }

  /**
   * For -1, the number is taken from the descriptor of the instance's runtime class under the same
   * name. That descriptor must exist. Its number may also be -1, in which case the caller falls
   * back to reflection.
   */
  protected int getFieldNumber(Object pc) {
    int fieldNumber = getFieldNumber();
    if (fieldNumber == -1) {
      // look up the field number via the descriptor of the instance's runtime class
      Class cls = pc.getClass();
      ClassDescriptor runtimeClassDesc = ((ClassDescriptorImpl)declaringClassDesc).pmf
        .getClassDescriptor(cls);
      FieldDescriptorImpl fieldDescriptor = (FieldDescriptorImpl)runtimeClassDesc.getFieldDescriptor(name);
      fieldNumber = fieldDescriptor.getFieldNumber();
    }
    return fieldNumber;
  }
}
