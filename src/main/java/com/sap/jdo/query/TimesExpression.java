/*
 * Binary expression node for multiplication, with its own NodeVisitor overloads.
 */
package com.sap.jdo.query;

public interface TimesExpression
    extends BinaryExpression
{}
