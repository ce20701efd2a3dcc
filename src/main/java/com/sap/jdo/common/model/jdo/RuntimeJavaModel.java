/*
 * Answers the JDO model's type and resource questions by reflection over one class loader. Types
 * are java.lang.Class objects, and the type queries return false or null for any other object.
 * getTypeForName loads with initialization, so a class's static initializer runs on its first
 * resolution.
 */
package com.sap.jdo.common.model.jdo;

import com.sap.jdo.model.jdo.JavaModel;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.InputStream;
import java.util.HashMap;

/**
 * An implementation of the Java Model interface.
 *
 */
public class RuntimeJavaModel implements JavaModel
{
    private static final Location LOCATION =
    Location.getLocation(RuntimeJavaModel.runtimeJavaModelClass == null ? (RuntimeJavaModel.runtimeJavaModelClass = loadClass("com.sap.jdo.common.model.jdo.RuntimeJavaModel")) : RuntimeJavaModel.runtimeJavaModelClass);
    private ClassLoader classLoader;
    /**
     * Primitive and void names mapped to their Class objects, which Class.forName cannot find by
     * these names.
     */
    private HashMap primitiveTypes;
    
    public RuntimeJavaModel(ClassLoader classLoader)
    {
        this.classLoader = classLoader;
        this.primitiveTypes = new HashMap();
        this.primitiveTypes.put("boolean", Boolean.TYPE);
        this.primitiveTypes.put("byte", Byte.TYPE);
        this.primitiveTypes.put("short", Short.TYPE);
        this.primitiveTypes.put("char", Character.TYPE);
        this.primitiveTypes.put("int", Integer.TYPE);
        this.primitiveTypes.put("long", Long.TYPE);
        this.primitiveTypes.put("float", Float.TYPE);
        this.primitiveTypes.put("double", Double.TYPE);
        this.primitiveTypes.put("void", Void.TYPE);
    }
    
    /**
     * Paths use '/' separators, as getXMLMetaDataInputStream builds them; null when the loader has
     * no such resource.
     */
    public InputStream getInputStreamForResource(String resourceName)
    {
        return classLoader.getResourceAsStream(resourceName);
    }
    
    public boolean isInterface(Object type)
    {
        if (type instanceof Class)
        {
            return ((Class)type).isInterface();
        }
        return false;
    }
    
    public boolean isArray(Object type)
    {
        if (type instanceof Class)
        {
            return ((Class)type).isArray();
        }
        return false;
    }
    
    /**
     * Null for a Class that is not an array, and for a non-Class argument.
     */
    public Object getArrayComponentType(Object type)
    {
        if (type instanceof Class)
        {
            return ((Class)type).getComponentType();
        }
        return null;
    }
    
    public String getTypeName(Object type)
    {
        if (type instanceof Class)
        {
            return ((Class)type).getName();
        }
        return null;
    }
    
    /**
     * Tries the primitive map, then this model's class loader, then the current thread's context
     * class loader, logging each miss at debug level and returning null if both loaders fail. For
     * example, int yields Integer.TYPE without any loading.
     */
    public Object getTypeForName(String typeName)
    {
        Class clazz = (Class)primitiveTypes.get(typeName);
        if (clazz != null)
        {
            return clazz;
        }
        try
        {
            return Class.forName(typeName, true, classLoader);
        }
        catch (ClassNotFoundException ex)
        {
            LOCATION.traceThrowableT(Severity.DEBUG,
            "getTypeForName with classLoader " + classLoader, ex);
        }
        try
        {
            return Class.forName(typeName, true, Thread.currentThread().getContextClassLoader());
        }
        catch (ClassNotFoundException ex)
        {
            LOCATION.traceThrowableT(Severity.DEBUG, 
                    "getTypeForName with current thread context class loader", ex);
        }
        return null;
    }
    
    
    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError for the LOCATION initializer.
     */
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
    static Class runtimeJavaModelClass;
    
}
