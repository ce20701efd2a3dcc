package com.sap.jdo.query;

/**
 * Binary node comparing its two operands with greater-than-or-equal.
 */
public interface GreaterThanEqualsExpression
    extends BinaryExpression
{}
