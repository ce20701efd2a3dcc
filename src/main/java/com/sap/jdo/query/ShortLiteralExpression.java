/*
 * Constant expression node that holds a short literal, read through getShort.
 */
package com.sap.jdo.query;

public interface ShortLiteralExpression
    extends ConstantExpression
{
    short getShort();
}
