/*
 * Wrapper descriptor whose numeric operations delegate to its primitive type, so Integer converts
 * like int.
 */
package com.sap.jdo.common.query.util.type;

public class NumericWrapperClassType extends WrapperClassType implements NumberType {

    protected NumericWrapperClassType(String name, Class javaClass,
        PrimitiveType primitiveType, TypeTable tab) {
        super(name, javaClass, primitiveType, tab);
    }

    public Number getValue(Number value) {
        // The cast needs the primitive type given at construction to be a NumericType.
        return ((NumericType)primitiveType).getValue(value);
    }

    public Number negate(Number value) {
        return ((NumericType)primitiveType).negate(value);
    }
}
