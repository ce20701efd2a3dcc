package com.sap.jdo.query;

/**
 * A <code>ParameterDeclaration</code> node models a parameter
 * declared in a JDOQL query.
 */
public interface ParameterDeclaration extends Declaration {
}
