package com.sap.jdo.query;

/**
 * Binary division node.
 */
public interface DivideExpression
    extends BinaryExpression
{}
