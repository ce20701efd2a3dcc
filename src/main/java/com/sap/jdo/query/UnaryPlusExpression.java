/*
 * Unary expression node for a leading plus on its operand.
 */
package com.sap.jdo.query;

public interface UnaryPlusExpression
    extends UnaryExpression
{}
