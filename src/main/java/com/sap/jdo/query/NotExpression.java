/*
 * Unary expression node for logical negation, which wraps one operand.
 */
package com.sap.jdo.query;

public interface NotExpression
    extends UnaryExpression
{}
