package com.sap.jdo.query;

/**
 * A <code>VariableDeclaration</code> node models a variable
 * declared in a JDOQL query.
 */
public interface VariableDeclaration extends Declaration {
}
