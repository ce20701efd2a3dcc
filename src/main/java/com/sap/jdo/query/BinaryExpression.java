package com.sap.jdo.query;

/**
 * Node of an operator with two operands, its first and second child.
 */
public interface BinaryExpression
    extends Expression
{}
