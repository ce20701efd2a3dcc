package com.sap.jdo.common.query.util.type;

import com.sap.jdo.ClassDescriptor;
import com.sap.jdo.FieldDescriptor;
import com.sap.jdo.common.descriptor.TypeDescriptorImpl;
import com.sap.jdo.model.jdo.JDOClass;
import com.sap.jdo.query.JDOQueryException;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;

import javax.jdo.I18NHelper;

/**
  * A <code>ClassType</code> encapsulates a java.lang.Class.
  *
  * @see           PrimitiveType
  */
public class ClassType extends TypeDescriptorImpl implements ClassDescriptor {

    private static final Location LOCATION = Location.getLocation(ClassType.class);

    /**
      * The TypeTable in which this type is defined.
      */
    protected TypeTable typetab;

    /**
     * Cache of FieldInfo by name. Only fields that were found are stored, so an unknown name is
     * looked up again on every call.
     */
    protected Map fieldInfos;

    /**
     *  The resource bundle
     */
    protected static final I18NHelper msg = I18NHelper.getInstance("com.sap.jdo.common.query.Bundle");

    protected ClassType(String name, Class javaClass, TypeTable tab) {
        super(name, javaClass);
        typetab = tab;
        fieldInfos = new HashMap();
    }

    /**
     * Returns null for java.lang.Object, interfaces, primitives and void, which have no
     * superclass; otherwise the type table's entry for the superclass must be a ClassDescriptor.
     */
    public ClassDescriptor getSuperClassDescriptor() {
        Class superClass = getJavaClass().getSuperclass();
        return (superClass == null) ? null : (ClassDescriptor)typetab.checkType(superClass);
    }

    /**
     * The first call for a name resolves the field by reflection and caches it; later calls return
     * the same FieldInfo. Returns null when no class in the hierarchy declares the name.
     */
    public FieldDescriptor getFieldDescriptor(String fieldName) {
        FieldDescriptor info = (FieldDescriptor)fieldInfos.get(fieldName);
        if (info == null) {
            Field field = getJavaField(getJavaClass(), fieldName);
            if (field != null) {
                info = new FieldInfo(field, this);
                fieldInfos.put(fieldName, info);
            }
        }
        return info;
    }

    /**
     * Fields are identified only by name here, so lookup by number always yields null.
     */
    public FieldDescriptor getFieldDescriptor(int fieldNumber) {
        return null;
    }

    /**
     * Returns the managed fields declared by this class.
     * @return the managed fields declared by this class.
     */
    public FieldDescriptor[] getDeclaredManagedFieldDescriptors() {
        return null;
    }

    /**
     * Returns the managed fields of this class.
     * @return the managed fields of this class.
     */
    public FieldDescriptor[] getManagedFieldDescriptors() {
        return null;
    }

    /**
     * Returns the persistent fields declared by this class.
     * @return the persistent fields declared by this class.
     */
    public FieldDescriptor[] getDeclaredPersistentFieldDescriptors() {
        return null;
    }

    /**
     * Returns the persistent fields of this class.
     * @return the persistent fields of this class.
     */
    public FieldDescriptor[] getPersistentFieldDescriptors() {
        return null;
    }

    /**
     * Returns the relationship fields declared by this class.
     * @return the relationship fields declared by this class.
     */
    public FieldDescriptor[] getDeclaredRelationshipFieldDescriptors() {
        return null;
    }

    /**
     * Returns the relationship fields of this class.
     * @return the relationship fields of this class.
     */
    public FieldDescriptor[] getRelationshipFieldDescriptors() {
        return null;
    }

    /**
     * Returns the JDO identity.
     * @return the JDO identity.
     */
    public Class getObjectIdClass() {
        return null;
    }

    /**
     * Returns the classloader used to load this class.
     * @return the classloader used to load this class.
     */
    public ClassLoader getClassLoader() {
        // in the Java class hierarchy it is the class that defines the classloader
        // so we use the classloader of the java.lang.Class object
        return getJavaClass().getClassLoader();
    }

    /**
     * Returns the JDO metadata for this class.
     * @return the JDO metadata for this class.
     */
    public JDOClass getJDOClass() {
        return null;
    }

    /**
     * Returns flag for JDO PersistenceCapable support.
     * @return <code>true</code> if this type supports JDO PersistenceCapable
     */
    public boolean isPersistenceCapable() {
        return false;
    }

    /**
     * Returns flag for JDO callback support.
     * @return <code>true</code> if this type supports JDO callbacks
     */
    public boolean hasInstanceCallbacks() {
        return false;
    }

    /**
     * Searches the fields declared by javaClass, then those of its superclasses, and ends with
     * null once getSuperclass runs out; a subclass field therefore hides a superclass field of the
     * same name.
     */
    protected java.lang.reflect.Field getJavaField(Class javaClass, String fieldName) {
        Field field = null;
        if (javaClass != null) {
            field = getDeclaredJavaField(javaClass, fieldName);
            if (field == null) {
                field = getJavaField(javaClass.getSuperclass(), fieldName);
            }
        }
        return field;
    }

    protected Field getDeclaredJavaField(final Class javaClass, final String fieldName) {
        Field field = null;
        // getDeclaredField runs inside doPrivileged so the lookup uses this code's permissions
        // under a security manager; a missing field is traced at debug level and mapped to null.
        field = (Field)AccessController.doPrivileged(
            new PrivilegedAction() {
                public Object run() {
                    try {
                        return javaClass.getDeclaredField(fieldName);
                    }
                    catch (NoSuchFieldException nsfe) {
                        LOCATION.traceThrowableT(
                            Severity.DEBUG,
                            "field " + fieldName + " does not exist",
                            nsfe);
                        return null;
                    }
                }
            }
        );

        if (field != null) {
            // Made accessible so FieldInfo.getFieldValue can read private and protected fields; a
            // refusal becomes a JDOQueryException naming the field and the class.
            if (! field.isAccessible()) {
                try {
                    setAccessible(field);
                }
                catch (SecurityException ex) {
                    throw new JDOQueryException(
                        msg.msg("EXC_CannotChangeAccessibility", fieldName, getName()));
                }
            }
        }
        return field;
    }
}
