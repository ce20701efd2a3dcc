/*
 * Binary expression node for addition, with its own NodeVisitor overloads.
 */
package com.sap.jdo.query;

public interface PlusExpression
    extends BinaryExpression
{}
