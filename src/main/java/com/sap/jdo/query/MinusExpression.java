/*
 * Binary subtraction node, kept apart from unary minus in NodeVisitor.
 */
package com.sap.jdo.query;

public interface MinusExpression
    extends BinaryExpression
{}
