package com.sap.jdo.query;

/**
 * Constant node of a char literal; its value is a Character.
 */
public interface CharLiteralExpression
    extends ConstantExpression
{}
