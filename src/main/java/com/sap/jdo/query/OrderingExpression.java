package com.sap.jdo.query;

/**
 * An <code>OrderingExpression</code> node is used to model which
 * expression the query result ordering uses.
 */
public interface OrderingExpression
    extends Node
{
    /**
     * The expression whose values order the query result.
     */
    Expression getOrdering();
}
