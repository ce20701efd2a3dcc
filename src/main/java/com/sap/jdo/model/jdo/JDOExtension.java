package com.sap.jdo.model.jdo;

/**
 * A vendor extension (vendor name, key and value) of a JDO model element.
 */
public interface JDOExtension {

    public void setVendorName(String vendorName);

    public void setKey(String key);

    public void setValue(String value);

}
