package com.sap.jdo.query;

/**
 * Constant node whose value is read as a primitive float.
 */
public interface FloatLiteralExpression
    extends ConstantExpression
{
    float getFloat();
}
