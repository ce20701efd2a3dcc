/*
 * Identifier node that reads a declared query parameter by name.
 */
package com.sap.jdo.query;

public interface ParameterAccessExpression
    extends IdentifierExpression
{}
