/*
 * Adds one setting to the relationship base: whether the array's elements are embedded, which
 * stays null until the metadata sets it.
 */
package com.sap.jdo.common.model.jdo;

import com.sap.jdo.model.jdo.JDOArray;

/**
 * An array relationship.
 */
public class JDOArrayImpl extends JDORelationshipImpl implements JDOArray {

    private Boolean embeddedElement;

    public void setEmbeddedElement(Boolean embeddedElement)
    {
        this.embeddedElement = embeddedElement;
    }

}
