package com.sap.jdo.query;

/**
 * Node of a literal or other constant value.
 */
public interface ConstantExpression
    extends Expression
{
    /**
     * The value as an object; null for the null literal.
     */
    Object getValue();
}
