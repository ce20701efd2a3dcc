/*
 * Receives JDOImplHelper's notice when a persistence-capable class registers and copies its data
 * into the JDOModel of that class's loader. The JDOClass is created or reused without reading XML
 * and bound to the Java class. Its persistence-capable superclass is linked from the superclass
 * loader's model, and one JDOField is created per registered field. Model errors become
 * JDOFatalUserException naming the class.
 */
package com.sap.jdo.common.model.jdo;

import com.sap.jdo.model.jdo.JDOClass;
import com.sap.jdo.model.jdo.JDOField;
import com.sap.jdo.model.jdo.JDOModel;
import com.sap.jdo.model.jdo.JDOModelException;
import com.sap.jdo.model.jdo.JDOModelFactory;
import com.sap.jdo.model.jdo.PersistenceModifier;
import com.sap.tc.logging.Location;

import javax.jdo.JDOFatalUserException;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.RegisterClassEvent;

/**
 * Listens for persistence-capable class registrations and records the
 * registered classes and their fields in the JDO model.
 */
public class RegisterClassListener
implements javax.jdo.spi.RegisterClassListener
{
    JDOImplHelper helper;
    JDOModelFactory factory;

    /**
     * Same one-time class lookup as in JDOModelImpl, kept in registerClassListenerClass.
     */
    private static final Location LOCATION = Location.getLocation(RegisterClassListener.registerClassListenerClass == null ? (RegisterClassListener.registerClassListenerClass = loadClass("com.sap.jdo.common.model.jdo.RegisterClassListener")) : RegisterClassListener.registerClassListenerClass);

    public RegisterClassListener(JDOImplHelper helper, JDOModelFactory factory)
    {
        this.helper = helper;
        this.factory = factory;
    }

    /**
     * Register this class and set up for field access.
     * @param event
     */
    public void registerClass(RegisterClassEvent event)
    {
        LOCATION.debugT("registerClass: "+event.getRegisteredClass());
        try
        {
            updateJDOClass(createJDOClass(event.getRegisteredClass()),
                           event.getFieldNames(),
                           event.getFieldTypes(),
                           event.getFieldFlags(),
                           event.getPersistenceCapableSuperclass());
        }
        catch (JDOModelException ex)
        {
            throw new JDOFatalUserException(
                    "Unable to register class "+
                    event.getRegisteredClass().getName() + ".", ex);
        }
    }

    /**
     * With loadXMLMetadata false no .jdo file is read here; when registration happens during
     * getJDOClass's type resolution, the JDOClass just built from XML is found in the cache and
     * reused.
     */
    private JDOClass createJDOClass(Class pcClass)
    throws JDOModelException
    {
        JDOModel jdoModel = factory.getJDOModel(pcClass.getClassLoader());
        JDOClass jdoClass = jdoModel.createJDOClass(pcClass.getName(), false);
        jdoClass.setJavaClass(pcClass);
        return jdoClass; 
    }

    private void updateJDOClass(JDOClass jdoClass,
    String[] fieldNames, 
    Class[] fieldTypes,
    byte[] fieldFlags,
    Class pcSuperclass)
    throws JDOModelException
    {
        // The superclass may belong to another loader and thus another model; it is fetched
        // without XML, so it is found only if that model already holds it.
        if (pcSuperclass != null)
        {
            JDOModel superJDOModel = factory.getJDOModel(pcSuperclass.getClassLoader());
            JDOClass superJDOClass = superJDOModel.getJDOClass(pcSuperclass.getName(), false);
            jdoClass.setPersistenceCapableSuperclass(superJDOClass);
        }
        // fieldNames, fieldTypes and fieldFlags are parallel arrays read at the same index. A
        // modifier already set on the field is kept; only UNSPECIFIED becomes PERSISTENT.
        for (int i = 0; i < fieldNames.length; i++)
        {
            JDOField jdoField = jdoClass.createJDOField(fieldNames[i]);
            if (jdoField.getPersistenceModifier() == PersistenceModifier.UNSPECIFIED)
            {
                jdoField.setPersistenceModifier(PersistenceModifier.PERSISTENT);
            }
            jdoField.setType(fieldTypes[i]);
            // Serializable when the SERIALIZABLE bit is set in this field's flag byte.
            jdoField.setSerializable( (fieldFlags[i] & PersistenceCapable.SERIALIZABLE) > 0);
        }
    }


static Class loadClass(String className)
{
    try
    {
        return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
        throw new NoClassDefFoundError(e.getMessage());
    }
}
static Class registerClassListenerClass;
}
