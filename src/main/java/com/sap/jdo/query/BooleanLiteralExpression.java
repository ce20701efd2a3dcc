package com.sap.jdo.query;

/**
 * Constant node of a boolean literal; its value is a Boolean.
 */
public interface BooleanLiteralExpression
    extends ConstantExpression
{}
