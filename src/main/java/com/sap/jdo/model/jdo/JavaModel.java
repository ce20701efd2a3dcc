package com.sap.jdo.model.jdo;

import java.io.InputStream;

/**
 * Access to Java types and resources as seen by one JDO model.
 */
public interface JavaModel {

    /**
     * Returns the stream of the named resource, or null if there is none.
     */
    public InputStream getInputStreamForResource(String resourceName);

    /**
     * Returns the type of the given name, or null if it cannot be found.
     */
    public Object getTypeForName(String typeName);

}
