/*
 * Contract for converting a Number into a type, or negating it there.
 */
package com.sap.jdo.common.query.util.type;

public interface NumberType {

    public Number getValue(Number value);

    public Number negate(Number value);
}
