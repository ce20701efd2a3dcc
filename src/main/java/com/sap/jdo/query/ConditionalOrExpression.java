package com.sap.jdo.query;

/**
 * Binary node for ||; OrExpression is the operator |.
 */
public interface ConditionalOrExpression
    extends BinaryExpression
{}
