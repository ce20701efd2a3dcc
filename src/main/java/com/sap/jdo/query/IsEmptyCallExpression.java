package com.sap.jdo.query;

/**
 * An <code>IsEmptyCallExpression</code> represents a call to the
 * <code>isEmpty()</code> method of a Collection.
 */
public interface IsEmptyCallExpression
    extends MethodCallExpression
{}
