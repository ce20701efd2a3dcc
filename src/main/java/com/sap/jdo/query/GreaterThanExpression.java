package com.sap.jdo.query;

/**
 * Binary node comparing its two operands with strict greater-than.
 */
public interface GreaterThanExpression
    extends BinaryExpression
{}
