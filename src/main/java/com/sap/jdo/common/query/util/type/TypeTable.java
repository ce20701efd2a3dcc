package com.sap.jdo.common.query.util.type;

import com.sap.jdo.PersistenceManagerInternal;
import com.sap.jdo.TypeDescriptor;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import javax.jdo.spi.PersistenceCapable;

/**
 * Gives one type descriptor per class, made on first request: the primitive types linked with
 * their wrappers, BigDecimal and BigInteger, the class descriptors of the persistence manager for
 * persistence-capable classes, and a ClassType for any other class.
 */
public class TypeTable {

    /** The type of an expression that had an error; it is compatible with everything. */
    public static final TypeDescriptor errorType = new ErrorType();

    /** The type of the null literal. */
    public static final TypeDescriptor nullType = new NullType();

    protected PersistenceManagerInternal pm;

    protected Map types = new HashMap();

    public TypeTable(PersistenceManagerInternal pm) {
        this.pm = pm;
        add(new BooleanType(), Boolean.class);
        add(new PrimitiveType("char", Character.TYPE), Character.class);
        add(new IntegralType("byte", Byte.TYPE), Byte.class);
        add(new IntegralType("short", Short.TYPE), Short.class);
        add(new IntegralType("int", Integer.TYPE), Integer.class);
        add(new IntegralType("long", Long.TYPE), Long.class);
        add(new FloatingPointType("float", Float.TYPE), Float.class);
        add(new FloatingPointType("double", Double.TYPE), Double.class);
        types.put(BigDecimal.class, new MathType(BigDecimal.class.getName(), BigDecimal.class, this));
        types.put(BigInteger.class, new MathType(BigInteger.class.getName(), BigInteger.class, this));
    }

    private void add(PrimitiveType primitive, Class wrapperClass) {
        WrapperClassType wrapper = (primitive instanceof NumericType)
            ? new NumericWrapperClassType(wrapperClass.getName(), wrapperClass, primitive, this)
            : new WrapperClassType(wrapperClass.getName(), wrapperClass, primitive, this);
        primitive.setWrapper(wrapper);
        types.put(primitive.getJavaClass(), primitive);
        types.put(wrapperClass, wrapper);
    }

    /**
     * Returns the descriptor of clazz; for a class that is no primitive it is a ClassDescriptor.
     */
    public TypeDescriptor checkType(Class clazz) {
        TypeDescriptor type = (TypeDescriptor)types.get(clazz);
        if (type == null) {
            type = PersistenceCapable.class.isAssignableFrom(clazz)
                ? pm.getClassDescriptor(clazz) : new ClassType(clazz.getName(), clazz, this);
            types.put(clazz, type);
        }
        return type;
    }
}
