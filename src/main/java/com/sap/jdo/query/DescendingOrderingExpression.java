package com.sap.jdo.query;

/**
 * Orders the query result by its expression, highest value first.
 */
public interface DescendingOrderingExpression
    extends OrderingExpression
{}
