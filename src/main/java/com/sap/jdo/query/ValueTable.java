package com.sap.jdo.query;

/**
 * A <code>ValueTable</code> is a collection of declaration
 * nodes and values that are used to evaluate
 * the results of a query.
 */
public interface ValueTable
{
    /**
     * Registers a declaration so that a value can later be stored and read under its name.
     */
    void declare(Declaration decl);

    void setValue(String name, Object value);

    Object getValue(String name);

    boolean isCompatibleValue(String name, Object obj);
}
