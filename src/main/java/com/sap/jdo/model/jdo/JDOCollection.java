package com.sap.jdo.model.jdo;

/**
 * A collection relationship.
 */
public interface JDOCollection extends JDORelationship {

    /**
     * The element type, resolved from the element type name.
     */
    public Object getElementType();

    /**
     * The element type name; java.lang.Object if none is given.
     */
    public String getElementTypeName();

    public void setElementTypeName(String elementTypeName);

    public void setEmbeddedElement(Boolean embeddedElement);

}
