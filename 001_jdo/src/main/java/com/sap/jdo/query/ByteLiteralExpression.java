package com.sap.jdo.query;

/**
 * Constant node whose value is read as a primitive byte.
 */
public interface ByteLiteralExpression
    extends ConstantExpression
{
    byte getByte();
}
