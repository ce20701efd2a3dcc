/*
 * Records the key and value type names of a map relationship and whether keys and values are
 * embedded. Each getter resolves its type on every call, through the declaring class's lookup.
 */
package com.sap.jdo.common.model.jdo;

import com.sap.jdo.model.jdo.JDOMap;

/**
 * A map relationship; key and value types without a name are java.lang.Object.
 */
public class JDOMapImpl extends JDORelationshipImpl implements JDOMap {

    private String keyTypeName = "java.lang.Object";
    private String valueTypeName = "java.lang.Object";
    private Boolean embeddedKey;
    private Boolean embeddedValue;

    public Object getKeyType()
    {
        // Requires the declaring field, which is set when the field creates this relationship. A
        // short name such as "Long" is tried first in the class's package, then falls back to
        // java.lang.Long; the result is null if nothing resolves.
        return getTypeForName(keyTypeName);
    }

    public Object getValueType()
    {
        return getTypeForName(valueTypeName);
    }

    public void setKeyTypeName(String keyTypeName)
    {
        this.keyTypeName = keyTypeName;
    }

    public void setValueTypeName(String valueTypeName)
    {
        this.valueTypeName = valueTypeName;
    }

    public void setEmbeddedKey(Boolean embeddedKey)
    {
        this.embeddedKey = embeddedKey;
    }

    public void setEmbeddedValue(Boolean embeddedValue)
    {
        this.embeddedValue = embeddedValue;
    }

}
