package com.sap.jdo.model.jdo;

/**
 * A relationship to a single object.
 */
public interface JDOReference extends JDORelationship {
}
