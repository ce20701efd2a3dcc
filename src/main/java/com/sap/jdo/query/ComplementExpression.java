package com.sap.jdo.query;

/**
 * Bitwise complement ~ of an integral operand.
 */
public interface ComplementExpression
    extends UnaryExpression
{}
