package com.sap.jdo.query;

/**
 * Cast of its operand to the class getJavaClass().
 */
public interface CastExpression
    extends UnaryExpression
{}
