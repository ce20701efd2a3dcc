package com.sap.jdo.query;

/**
 * Constant node whose value is read as a primitive double.
 */
public interface DoubleLiteralExpression
    extends ConstantExpression
{
    double getDouble();
}
