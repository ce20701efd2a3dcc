/*
 * Unary expression node for negation, distinct from binary MinusExpression.
 */
package com.sap.jdo.query;

public interface UnaryMinusExpression
    extends UnaryExpression
{}
