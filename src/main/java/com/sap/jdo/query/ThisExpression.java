/*
 * Identifier node for the candidate instance, visited through its own overloads.
 */
package com.sap.jdo.query;

public interface ThisExpression
    extends IdentifierExpression
{}
