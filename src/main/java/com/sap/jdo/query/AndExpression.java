package com.sap.jdo.query;

/**
 * Binary node for the logical &amp; of its operands; both are evaluated.
 */
public interface AndExpression
    extends BinaryExpression
{}
