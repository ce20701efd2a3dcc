package com.sap.jdo.query;

/**
 * Binary node for &amp;&amp;; AndExpression is the operator &amp;.
 */
public interface ConditionalAndExpression
    extends BinaryExpression
{}
