package com.sap.jdo.model.jdo;

/**
 * Common base of every element of a JDO model; each element can hold vendor extensions.
 */
public interface JDOElement {

    /**
     * Creates a new extension and adds it to this element.
     */
    public JDOExtension createJDOExtension() throws JDOModelException;

}
