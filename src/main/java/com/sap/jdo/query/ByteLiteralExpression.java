package com.sap.jdo.query;

/**
 * Constant node of a byte literal; its value is a Byte.
 */
public interface ByteLiteralExpression
    extends ConstantExpression
{}
