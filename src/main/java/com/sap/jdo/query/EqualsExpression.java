package com.sap.jdo.query;

/**
 * Binary node for equality; getTokenType tells numeric or object and collection equality
 * apart.
 */
public interface EqualsExpression
    extends BinaryExpression
{}
