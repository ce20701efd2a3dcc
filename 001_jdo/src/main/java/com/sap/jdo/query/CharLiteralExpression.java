package com.sap.jdo.query;

/**
 * Constant node whose value is read as a primitive char.
 */
public interface CharLiteralExpression
    extends ConstantExpression
{
    char getChar();
}
