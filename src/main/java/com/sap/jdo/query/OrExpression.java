/*
 * Binary expression node for logical or, with its own visitor overloads.
 */
package com.sap.jdo.query;

public interface OrExpression
    extends BinaryExpression
{}
