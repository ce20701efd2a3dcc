package com.sap.jdo.query;

/**
 * An <code>EndsWithCallExpression</code> represents a call to the
 * <code>endsWith()</code> method of a <code>String</code>.
 */
public interface EndsWithCallExpression
    extends MethodCallExpression
{}
