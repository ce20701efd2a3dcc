package com.sap.jdo.model.jdo;

/**
 * Hands out one JDO model per key.
 */
public interface JDOModelFactory {

    /**
     * Returns the model for the key, creating it on first request.
     */
    public JDOModel getJDOModel(Object key) throws JDOModelException;

}
