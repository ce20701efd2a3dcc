/*
 * Base for expression nodes that wrap exactly one operand expression.
 */
package com.sap.jdo.query;

public interface UnaryExpression
    extends Expression
{
    Expression getExpression();
}
