package com.sap.jdo.model.jdo;

/**
 * The JDO metadata of one persistence-capable class. Field numbers are absolute: the managed
 * fields of all persistence-capable superclasses come first.
 */
public interface JDOClass extends JDOElement {

    /**
     * The fully qualified class name.
     */
    public String getName();

    public void setName(String name);

    public JDOModel getDeclaringModel();

    public void setDeclaringModel(JDOModel model);

    public void setJDOPackage(JDOPackage jdoPackage);

    /**
     * One of the JDOIdentityType values.
     */
    public void setIdentityType(int identityType);

    public void setObjectIdClassName(String objectIdClassName);

    /**
     * The object id class declared by this class, or null if it declares none.
     */
    public Object getObjectIdClass();

    public boolean requiresExtent();

    public void setRequiresExtent(Boolean requiresExtent);

    public String getPersistenceCapableSuperclassName();

    public void setPersistenceCapableSuperclassName(String name);

    public JDOClass getPersistenceCapableSuperclass();

    public void setPersistenceCapableSuperclass(JDOClass pcSuperclass);

    /**
     * The topmost persistence-capable superclass, or this class if it has none.
     */
    public JDOClass getPersistenceCapableRootClass();

    /**
     * The Java class, once it is known to the model; otherwise null.
     */
    public Object getJavaClass();

    public void setJavaClass(Object javaClass);

    /**
     * The package name with a trailing dot, or "" for the default package.
     */
    public String getPackagePrefix();

    /**
     * Returns the declared field of that name, creating it if needed.
     */
    public JDOField createJDOField(String name) throws JDOModelException;

    /**
     * The declared or inherited field of that name, or null.
     */
    public JDOField getField(String name);

    /**
     * The managed field with that absolute field number.
     */
    public JDOField getField(int fieldNumber);

    public JDOField[] getDeclaredFields();

    /**
     * The declared managed fields, ordered by relative field number.
     */
    public JDOField[] getDeclaredManagedFields();

    /**
     * All managed fields, inherited ones first; the index is the absolute field number.
     */
    public JDOField[] getManagedFields();

    /**
     * All primary key fields, inherited ones included.
     */
    public JDOField[] getPrimaryKeyFields();

    public int getDeclaredManagedFieldCount();

    public int getInheritedManagedFieldCount();

    /**
     * The absolute numbers of all managed fields, inherited ones included.
     */
    public int[] getManagedFieldNumbers();

}
