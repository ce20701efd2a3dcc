package com.sap.jdo.query;

/**
 * A <code>Declaration</code> node declares a parameter or variable of a query. The
 * declared type is Node.getJavaClass().
 */
public interface Declaration
    extends Node
{
    /**
     * The name that a ValueTable stores the value under.
     */
    String getName();
}
