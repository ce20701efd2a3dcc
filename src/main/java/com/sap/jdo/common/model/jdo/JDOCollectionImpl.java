package com.sap.jdo.common.model.jdo;

import com.sap.jdo.model.jdo.JDOCollection;

/**
 * A collection relationship; without an element type name the elements are java.lang.Object.
 */
public class JDOCollectionImpl extends JDORelationshipImpl implements JDOCollection {

    private String elementTypeName = "java.lang.Object";
    private Boolean embeddedElement;

    /**
     * The element type, or null if its name cannot be resolved.
     */
    public Object getElementType()
    {
        return getTypeForName(elementTypeName);
    }

    public String getElementTypeName()
    {
        return elementTypeName;
    }

    public void setElementTypeName(String elementTypeName)
    {
        this.elementTypeName = elementTypeName;
    }

    public void setEmbeddedElement(Boolean embeddedElement)
    {
        this.embeddedElement = embeddedElement;
    }

}
