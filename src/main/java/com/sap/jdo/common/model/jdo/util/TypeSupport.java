package com.sap.jdo.common.model.jdo.util;

import com.sap.jdo.model.jdo.JDOModel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Type questions of the JDO model.
 */
public class TypeSupport {

    private static final Set primitiveTypeNames = new HashSet(Arrays.asList(new String[] {
        "boolean", "byte", "short", "char", "int", "long", "float", "double" }));

    /**
     * The types stored in a single column: primitives, their wrappers, String, the numbers,
     * dates and Locale; arrays of primitives are value types too.
     */
    private static final Set valueTypes = new HashSet(Arrays.asList(new Class[] {
        Boolean.class, Byte.class, Short.class, Character.class, Integer.class, Long.class,
        Float.class, Double.class, String.class, Number.class, java.math.BigDecimal.class,
        java.math.BigInteger.class, java.util.Date.class, java.sql.Date.class,
        java.sql.Time.class, java.sql.Timestamp.class, java.util.Locale.class }));

    private TypeSupport()
    {
    }

    public static boolean isPrimitiveTypeName(String typeName)
    {
        return primitiveTypeNames.contains(typeName);
    }

    /**
     * The model is not consulted: persistence-capable classes, interfaces, Object, collections
     * and maps are none of the listed types.
     */
    public static boolean isValueType(JDOModel model, Object type)
    {
        Class cls = (Class)type;
        if (cls.isArray())
        {
            cls = cls.getComponentType();
            return cls.isPrimitive();
        }
        return cls.isPrimitive() || valueTypes.contains(cls);
    }

}
