/*
 * Holds one vendor extension as three strings, vendor name, key and value, each set separately and
 * null until its setter runs.
 */
package com.sap.jdo.common.model.jdo;

import com.sap.jdo.model.jdo.JDOExtension;

/**
 * A vendor extension as read from the metadata.
 */
public class JDOExtensionImpl implements JDOExtension {

    private String vendorName;
    private String key;
    private String value;

    public void setVendorName(String vendorName)
    {
        this.vendorName = vendorName;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

}
