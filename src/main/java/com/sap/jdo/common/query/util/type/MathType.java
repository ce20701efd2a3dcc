/*
 * Descriptor for BigDecimal and BigInteger; getValue relies on the static converters, and negate
 * chooses its branch from this descriptor's name and then from the runtime class of the value.
 */
package com.sap.jdo.common.query.util.type;

import java.math.BigDecimal;
import java.math.BigInteger;

public class MathType extends ClassType implements NumberType {

    protected MathType(String name, Class javaClass, TypeTable tab) {
        super(name, javaClass, tab);
    }

    public Number getValue(Number value) {
        Number ret = null;

        if (value == null) {
            ret = null;
        }
        else if ("java.math.BigDecimal".equals(getName())) {
            ret = numberToBigDecimal(value);
        }
        else if ("java.math.BigInteger".equals(getName())) {
            ret = numberToBigInteger(value);
        }
        // A null input, or any other name, leaves the result null.
        return ret;
    }

    public Number negate(Number value) {
        Number ret = null;

        if (value == null) {
            ret = null;
        }
        else if ("java.math.BigDecimal".equals(getName())) {
            if (value instanceof BigDecimal) {
                ret = ((BigDecimal)value).negate();
            }
            else if (value instanceof BigInteger) {
                ret = new BigDecimal(((BigInteger)value).negate());
            }
            else if (value instanceof Double) {
                // The double constructor keeps the exact binary value, so 0.1 gives a long
                // expansion rather than 0.1.
                ret = new BigDecimal(-(((Double)value).doubleValue()));
            }
            else if (value instanceof Float) {
                ret = new BigDecimal(-(((Float)value).doubleValue()));
            }
            else if (value instanceof Number) {
                // Integer, Long and other kinds go through longValue; negating Long.MIN_VALUE
                // overflows back to itself first.
                ret = BigDecimal.valueOf(-(value.longValue()));
            }
        }
        else if ("java.math.BigInteger".equals(getName())) {
            if (value instanceof BigInteger) {
                ret = ((BigInteger)value).negate();
            }
            else if (value instanceof BigDecimal) {
                // The fraction is dropped before negating, so 2.7 gives -2.
                ret = ((BigDecimal)value).toBigInteger().negate();
            }
            else if (value instanceof Number) {
                // Doubles and floats land here, so 2.7 truncates through longValue to 2 and gives
                // -2.
                ret = BigInteger.valueOf(-(value.longValue()));
            }
        }
        return ret;
    }

    /**
     * BigDecimal, BigInteger, Double and Float convert exactly; any other Number passes through
     * longValue and loses any fraction; null fails every instanceof and yields null.
     */
    public static BigDecimal numberToBigDecimal(Number value) {
        BigDecimal ret = null;
        
        if (value instanceof BigDecimal) {
            ret = (BigDecimal)value;
        }
        else if (value instanceof BigInteger) {
            ret = new BigDecimal((BigInteger)value);
        }
        else if (value instanceof Double) {
            ret = new BigDecimal(((Double)value).doubleValue());
        }
        else if (value instanceof Float) {
            ret = new BigDecimal(((Float)value).doubleValue());
        }
        else if (value instanceof Number) {
            ret = BigDecimal.valueOf(value.longValue());
        }
        return ret;
    }

    /**
     * Any fraction is dropped: a Double 3.9 becomes 3 through longValue, and null yields null.
     */
    public static BigInteger numberToBigInteger(Number value) {
        BigInteger ret = null;
        
        if (value instanceof BigInteger) {
            ret = (BigInteger)value;
        }
        else if (value instanceof BigDecimal) {
            ret = ((BigDecimal)value).toBigInteger();
        }
        else if (value instanceof Number) {
            ret = BigInteger.valueOf(value.longValue());
        }
        return ret;
    }
}
