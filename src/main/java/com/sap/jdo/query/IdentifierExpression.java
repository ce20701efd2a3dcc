/*
 * Expression node that names an identifier and its type name.
 */
package com.sap.jdo.query;

public interface IdentifierExpression
    extends Expression
{
    String getName();

    String getTypeName();
}
