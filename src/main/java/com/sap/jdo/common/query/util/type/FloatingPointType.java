/*
 * Numeric descriptor for float and double; getValue converts any Number to the boxed type matching
 * this descriptor's name, and negate also flips the sign.
 */
package com.sap.jdo.common.query.util.type;

public class FloatingPointType extends NumericType {

    protected FloatingPointType(String name, Class javaClass) {
        super(name, javaClass);
    }

    public Number getValue(Number value) {
        Number ret = null;

        if (value == null) {
            ret = null;
        }
        else if ("double".equals(getName())) {
            ret = new Double(value.doubleValue());
        }
        else if ("float".equals(getName())) {
            ret = new Float(value.floatValue());
        }
        // A null input, or a name other than "double" or "float", yields null; for "float" a
        // Double 0.1 is narrowed and loses precision.
        return ret;
    }

    public Number negate(Number value) {
        Number ret = null;

        if (value == null) {
            ret = null;
        }
        else if ("double".equals(getName())) {
            ret = new Double(-(value.doubleValue()));
        }
        else if ("float".equals(getName())) {
            ret = new Float(-(value.floatValue()));
        }
        return ret;
    }
}
