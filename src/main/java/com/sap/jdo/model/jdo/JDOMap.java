/*
 * Map relationship metadata, adding key and value types, setters for their type names, and
 * separate embedded flags for keys and values.
 */
package com.sap.jdo.model.jdo;

/**
 * A map relationship.
 */
public interface JDOMap extends JDORelationship {

    public Object getKeyType();

    public Object getValueType();

    public void setKeyTypeName(String keyTypeName);

    public void setValueTypeName(String valueTypeName);

    public void setEmbeddedKey(Boolean embeddedKey);

    public void setEmbeddedValue(Boolean embeddedValue);

}
