package com.sap.jdo.query;

/**
 * Constant node of a float literal; its value is a Float.
 */
public interface FloatLiteralExpression
    extends ConstantExpression
{}
