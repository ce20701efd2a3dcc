/*
 * Constant expression node that holds an int literal, read through getInt.
 */
package com.sap.jdo.query;

public interface IntLiteralExpression
    extends ConstantExpression
{
    int getInt();
}
