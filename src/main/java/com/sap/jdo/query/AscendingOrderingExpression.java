package com.sap.jdo.query;

/**
 * Orders the query result by its expression, lowest value first.
 */
public interface AscendingOrderingExpression
    extends OrderingExpression
{}
