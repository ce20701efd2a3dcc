package com.sap.jdo.common.query.util.type;

/**
  * A <code>NumericType</code> encapsulates a numeric java.lang primitive type, 
  * such as int.
  *
  * @see           PrimitiveType
  * @see           ClassType
  * @see           Class
  */
public abstract class NumericType extends PrimitiveType implements NumberType {

    protected NumericType(String name, Class javaClass) {
        super(name, javaClass);
    }

    /**
     * Subclasses pick the result box by type name; a null value yields null.
     */
    public abstract Number getValue(Number value);

    public abstract Number negate(Number value);
}
