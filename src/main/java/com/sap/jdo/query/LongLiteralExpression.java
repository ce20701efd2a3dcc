/*
 * Constant expression node that holds a long literal, read through getLong.
 */
package com.sap.jdo.query;

public interface LongLiteralExpression
    extends ConstantExpression
{
    long getLong();
}
