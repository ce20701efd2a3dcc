package com.sap.jdo.common.query.util.type;

/**
  * A <code>WrapperClassType</code> encapsulates a java.lang wrapper class 
  * for a primitive type, such as Integer.
  *
  * @see           PrimitiveType
  * @see           ClassType
  * @see           Class
  */
public class WrapperClassType extends ClassType {

    /**
     * Links to the primitive, such as int for Integer; PrimitiveType.getWrapper holds the reverse
     * link but is set separately.
     */
    protected PrimitiveType primitiveType;

    protected WrapperClassType(String name, Class javaClass,
            PrimitiveType primitiveType, TypeTable tab) {
        super(name, javaClass, tab);
        this.primitiveType = primitiveType;
    }

    public PrimitiveType getPrimitiveType() {
        return primitiveType;
    }
}
