package com.sap.jdo.query;

/**
 * A <code>StartsWithCallExpression</code> represents a call to the
 * <code>startsWith()</code> method of a <code>String</code>.
 */
public interface StartsWithCallExpression
    extends MethodCallExpression
{}
