package com.sap.jdo.model.jdo;

/**
 * A field whose type is not a value type: a reference, collection, array or map.
 */
public interface JDORelationship extends JDOElement {

    public JDOField getDeclaringField();

    /**
     * The relationship on the other side, or null if none is known.
     */
    public JDORelationship getInverseRelationship();

}
