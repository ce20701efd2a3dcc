/*
 * Holds the metadata of one persistence-capable class and creates its field metadata by name, so
 * creating the same name again returns the same object. Managed fields and their numbers are
 * recomputed on each call: the superclass chain supplies its managed fields first, then this class
 * adds its own, so each class's numbers start after all inherited ones. Type names such as the
 * object id class are resolved lazily through the declaring model's JavaModel. Access to the field
 * map is synchronized on this object.
 */
package com.sap.jdo.common.model.jdo;

import com.sap.jdo.model.jdo.JDOClass;
import com.sap.jdo.model.jdo.JDOField;
import com.sap.jdo.model.jdo.JDOIdentityType;
import com.sap.jdo.model.jdo.JDOModel;
import com.sap.jdo.model.jdo.JDOPackage;
import com.sap.jdo.model.jdo.JavaModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.I18NHelper;
import javax.jdo.JDOFatalInternalException;
import javax.jdo.spi.JDOImplHelper;

/**
 * The metadata of one persistence-capable class. Fields may be created by the XML metadata or by
 * the class registration, in either order; both work on the same field object. Once the class is
 * registered, its managed fields are numbered in the order of the registered field names, as the
 * enhanced class numbers them; before that, in the order they were created.
 */
public class JDOClassImpl extends JDOElementImpl implements JDOClass {

    private String name;
    private JDOModel declaringModel;
    private JDOPackage jdoPackage;
    private int identityType = JDOIdentityType.UNSPECIFIED;
    private String objectIdClassName;
    private Object objectIdClass;
    /**
     * Defaults to true when the metadata does not say otherwise.
     */
    private boolean requiresExtent = true;
    private String pcSuperclassName;
    private JDOClass pcSuperclass;
    private Object javaClass;
    /**
     * Maps field name to field. A LinkedHashMap keeps creation order, which numbers the managed
     * fields until the class is registered.
     */
    private Map declaredFields = new LinkedHashMap();
    /**
     * True until the model has looked up the XML metadata of this class.
     */
    private boolean xmlRequired = true;

    private static final I18NHelper msg =
    I18NHelper.getInstance("com.sap.jdo.common.model.jdo.Bundle");

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public JDOModel getDeclaringModel()
    {
        return declaringModel;
    }

    public void setDeclaringModel(JDOModel model)
    {
        declaringModel = model;
    }

    public void setJDOPackage(JDOPackage jdoPackage)
    {
        this.jdoPackage = jdoPackage;
    }

    public void setIdentityType(int identityType)
    {
        this.identityType = identityType;
    }

    public void setObjectIdClassName(String objectIdClassName)
    {
        this.objectIdClassName = objectIdClassName;
        // Dropping the resolved class makes the next getObjectIdClass resolve the new name instead
        // of returning the old class.
        objectIdClass = null;
    }

    /**
     * Only this class's own declaration counts. The class is resolved once and kept; one that
     * cannot be found is a JDOFatalInternalException.
     */
    public synchronized Object getObjectIdClass()
    {
        // With no name set, the result stays null and nothing is resolved or thrown.
        if (objectIdClass == null && objectIdClassName != null)
        {
            objectIdClass = getTypeForName(objectIdClassName);
            if (objectIdClass == null)
            {
                throw new JDOFatalInternalException(
                msg.msg("EXC_CannotLoadObjectIdClass", objectIdClassName, name));
            }
        }
        return objectIdClass;
    }

    public boolean requiresExtent()
    {
        return requiresExtent;
    }

    public void setRequiresExtent(Boolean requiresExtent)
    {
        // The Boolean is unboxed here, so it must not be null.
        this.requiresExtent = requiresExtent.booleanValue();
    }

    public String getPersistenceCapableSuperclassName()
    {
        return pcSuperclassName;
    }

    public void setPersistenceCapableSuperclassName(String name)
    {
        pcSuperclassName = name;
    }

    public JDOClass getPersistenceCapableSuperclass()
    {
        return pcSuperclass;
    }

    public void setPersistenceCapableSuperclass(JDOClass pcSuperclass)
    {
        this.pcSuperclass = pcSuperclass;
    }

    public JDOClass getPersistenceCapableRootClass()
    {
        // Follows the superclass chain to its end. For C extends B extends A, where A has no
        // persistence-capable superclass, both C and B return A.
        return pcSuperclass == null ? this : pcSuperclass.getPersistenceCapableRootClass();
    }

    public Object getJavaClass()
    {
        return javaClass;
    }

    public void setJavaClass(Object javaClass)
    {
        this.javaClass = javaClass;
    }

    public String getPackagePrefix()
    {
        // Keeps the trailing dot: "com.x.Foo" gives "com.x.", while a name without a dot gives an
        // empty prefix.
        return name.substring(0, name.lastIndexOf('.') + 1);
    }

    public synchronized JDOField createJDOField(String name)
    {
        // Lookup and insertion happen under one lock, so XML processing and class registration
        // that create the same name share one object.
        JDOFieldImpl jdoField = (JDOFieldImpl)declaredFields.get(name);
        if (jdoField == null)
        {
            jdoField = new JDOFieldImpl(name, this);
            declaredFields.put(name, jdoField);
        }
        return jdoField;
    }

    public JDOField getField(String name)
    {
        JDOField jdoField;
        // Only this class's map is read under this lock, so a field declared here hides a
        // superclass field of the same name. The superclass is asked only after the lock is
        // released, so two class locks are never held at once.
        synchronized (this)
        {
            jdoField = (JDOField)declaredFields.get(name);
        }
        if (jdoField == null && pcSuperclass != null)
        {
            jdoField = pcSuperclass.getField(name);
        }
        return jdoField;
    }

    public JDOField getField(int fieldNumber)
    {
        // The number counts inherited managed fields first, so it indexes the full managed array;
        // a number outside that array throws ArrayIndexOutOfBoundsException.
        return getManagedFields()[fieldNumber];
    }

    public synchronized JDOField[] getDeclaredFields()
    {
        // Returns a copy in creation order that includes unmanaged fields.
        return (JDOField[])declaredFields.values().toArray(new JDOField[declaredFields.size()]);
    }

    public JDOField[] getDeclaredManagedFields()
    {
        // The registered field names are fetched before the lock is taken; they are null while
        // javaClass is unset.
        String[] names = javaClass == null ? null :
                         JDOImplHelper.getInstance().getFieldNames((Class)javaClass);
        List managedFields = new ArrayList();
        synchronized (this)
        {
            // With registered names, a field created only by XML and absent from them is left out.
            // For names [a, b, c], where b is neither persistent nor transactional, the result is
            // [a, c].
            Object[] order = names == null ? declaredFields.keySet().toArray() : names;
            for (int i = 0; i < order.length; i++)
            {
                JDOField jdoField = (JDOField)declaredFields.get(order[i]);
                if (jdoField != null && jdoField.isManaged())
                {
                    managedFields.add(jdoField);
                }
            }
        }
        return (JDOField[])managedFields.toArray(new JDOField[managedFields.size()]);
    }

    public JDOField[] getManagedFields()
    {
        List managedFields = new ArrayList();
        if (pcSuperclass != null)
        {
            // Superclass fields come first, recursively. With 2 managed fields in the superclass
            // and 3 here, this class's own fields sit at 2, 3 and 4.
            managedFields.addAll(Arrays.asList(pcSuperclass.getManagedFields()));
        }
        managedFields.addAll(Arrays.asList(getDeclaredManagedFields()));
        return (JDOField[])managedFields.toArray(new JDOField[managedFields.size()]);
    }

    public JDOField[] getPrimaryKeyFields()
    {
        // Includes inherited key fields, in field-number order.
        JDOField[] managedFields = getManagedFields();
        List pkFields = new ArrayList();
        for (int i = 0; i < managedFields.length; i++)
        {
            if (managedFields[i].isPrimaryKey())
            {
                pkFields.add(managedFields[i]);
            }
        }
        return (JDOField[])pkFields.toArray(new JDOField[pkFields.size()]);
    }

    public int getDeclaredManagedFieldCount()
    {
        return getDeclaredManagedFields().length;
    }

    public int getInheritedManagedFieldCount()
    {
        // Sums each ancestor's own count: if A declares 2 and B extends A and declares 3, a class
        // extending B inherits 5.
        return pcSuperclass == null ? 0 :
               pcSuperclass.getInheritedManagedFieldCount() +
               pcSuperclass.getDeclaredManagedFieldCount();
    }

    public int[] getManagedFieldNumbers()
    {
        // Managed fields are numbered without gaps, so the numbers are simply 0 through the total
        // count minus one.
        int[] fieldNumbers =
        new int[getInheritedManagedFieldCount() + getDeclaredManagedFieldCount()];
        for (int i = 0; i < fieldNumbers.length; i++)
        {
            fieldNumbers[i] = i;
        }
        return fieldNumbers;
    }

    public boolean isXMLRequired()
    {
        return xmlRequired;
    }

    public void setXMLRequired(boolean xmlRequired)
    {
        this.xmlRequired = xmlRequired;
    }

    /**
     * Resolves a type name through the model's JavaModel. A name without a dot is tried in this
     * class's package, then as given, then in java.lang. Null if none resolves.
     */
    Object getTypeForName(String typeName)
    {
        // Requires the declaring model to be set.
        JavaModel javaModel = declaringModel.getJavaModel();
        // A dotted name is taken as fully qualified and tried only as given.
        if (typeName.indexOf('.') != -1)
        {
            return javaModel.getTypeForName(typeName);
        }
        Object type = javaModel.getTypeForName(getPackagePrefix() + typeName);
        if (type == null)
        {
            type = javaModel.getTypeForName(typeName);
        }
        // For "String" in class com.x.Bar, com.x.String is tried first, then String, and
        // java.lang.String only if both fail.
        return type != null ? type : javaModel.getTypeForName("java.lang." + typeName);
    }

}
