/*
 * Numeric descriptor for int, long, byte and short; getValue narrows any Number to the boxed type
 * matching this descriptor's name, and negate narrows before negating.
 */
package com.sap.jdo.common.query.util.type;

public class IntegralType extends NumericType {

    protected IntegralType(String name, Class javaClass) {
        super(name, javaClass);
    }

    public Number getValue(Number value) {
        Number ret = null;

        if (value == null) {
            ret = null;
        }
        else if ("int".equals(getName())) {
            ret = new Integer(value.intValue());
        }
        else if ("long".equals(getName())) {
            ret = new Long(value.longValue());
        }
        else if ("byte".equals(getName())) {
            // byteValue keeps only the low 8 bits, so 300 becomes 44.
            ret = new Byte(value.byteValue());
        }
        else if ("short".equals(getName())) {
            ret = new Short(value.shortValue());
        }
        return ret;
    }

    public Number negate(Number value) {
        Number ret = null;

        if (value == null) {
            ret = null;
        }
        else if ("int".equals(getName())) {
            ret = new Integer(-(value.intValue()));
        }
        else if ("long".equals(getName())) {
            ret = new Long(-(value.longValue()));
        }
        else if ("byte".equals(getName())) {
            // Negation promotes to int, so the cast back is needed; -128 negates to 128, which
            // wraps back to -128.
            ret = new Byte((byte)-(value.byteValue()));
        }
        else if ("short".equals(getName())) {
            ret = new Short((short)-(value.shortValue()));
        }
        return ret;
    }
}
