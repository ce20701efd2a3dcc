/*
 * Identifier node that reads a declared query variable by name.
 */
package com.sap.jdo.query;

public interface VariableAccessExpression
    extends IdentifierExpression
{}
