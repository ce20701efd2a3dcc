package com.sap.jdo.query;

/**
 * Constant node of a double literal; its value is a Double.
 */
public interface DoubleLiteralExpression
    extends ConstantExpression
{}
