package com.sap.jdo;

import com.sap.jdo.model.jdo.JDOClass;

/** ClassDescriptor describes a class including inheritance and fields of the class.
 */
public interface ClassDescriptor
    extends TypeDescriptor {
    /** Returns the class descriptor of the super class.
     */
    public ClassDescriptor getSuperClassDescriptor();

    /** Returns the field descriptor of this class with respect to the field's name.
     */
    public FieldDescriptor getFieldDescriptor(String name);

    /** Returns the field descriptor of this class with respect to the jdoAbsoluteFieldNumber; also returns inherited fields.
     */
    public FieldDescriptor getFieldDescriptor(int jdoAbsoluteFieldNumber);

    /** Returns the managed fields (public, protected, and private fields) declared in this class.
     */
    public FieldDescriptor[] getDeclaredManagedFieldDescriptors();

    /** Returns all managed fields (public, protected, and private fields) declared in this class and its superclasses.
     */
    public FieldDescriptor[] getManagedFieldDescriptors();

    /** Returns the persistent fields declared in this class.
     */
    public FieldDescriptor[] getDeclaredPersistentFieldDescriptors();

    /** Returns all persistent fields declared in this class and its superclasses.
     */
    public FieldDescriptor[] getPersistentFieldDescriptors();

    /** Returns the relationship fields declared in this class.
     */
    public FieldDescriptor[] getDeclaredRelationshipFieldDescriptors();

    /** Returns all relationship fields declared in this class.
     */
    public FieldDescriptor[] getRelationshipFieldDescriptors();

    /** Returns the object id class of this persistence-capable class if available or null otherwise.
     */
    public Class getObjectIdClass();

    /** Returns the Java class loader used.
     */
    public ClassLoader getClassLoader();

    /** Returns the JDO class object for this class.
     */
    public JDOClass getJDOClass();

    /** Returns true if the represented class is persistence capable otherwise false.
     */
    public boolean isPersistenceCapable();

    /** Returns true if the represented class supports callbacks, i.g. implements instance callbacks otherwise false.
     */
    public boolean hasInstanceCallbacks();
}
