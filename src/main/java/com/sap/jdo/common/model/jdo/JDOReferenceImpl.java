/*
 * A JDOReference is a relationship whose checkRelationship performs no check.
 */
package com.sap.jdo.common.model.jdo;

import com.sap.jdo.model.jdo.JDOReference;

public class JDOReferenceImpl
    extends JDORelationshipImpl
    implements JDOReference {

    protected void checkRelationship()
    {
        // intentionally empty
    }

}
