/*
 * Binary expression node for <=, with its own NodeVisitor overloads.
 */
package com.sap.jdo.query;

public interface LessThanEqualsExpression
    extends BinaryExpression
{}
