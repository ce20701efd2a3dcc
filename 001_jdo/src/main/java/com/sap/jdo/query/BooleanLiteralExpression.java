package com.sap.jdo.query;

/**
 * Constant node whose value is read as a primitive boolean.
 */
public interface BooleanLiteralExpression
    extends ConstantExpression
{
    boolean getBoolean();
}
