/*
 * Array relationship metadata, adding only an embedded-element flag setter.
 */
package com.sap.jdo.model.jdo;

/**
 * An array relationship.
 */
public interface JDOArray extends JDORelationship {

    public void setEmbeddedElement(Boolean embeddedElement);

}
