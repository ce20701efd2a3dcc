package com.sap.jdo.query;

/**
 * A <code>ContainsCallExpression</code> represents a call to the
 * <code>contains()</code> method of a Collection.
 */
public interface ContainsCallExpression
    extends MethodCallExpression
{}
