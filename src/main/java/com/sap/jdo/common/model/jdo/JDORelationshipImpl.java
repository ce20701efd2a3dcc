package com.sap.jdo.common.model.jdo;

import com.sap.jdo.model.jdo.JDOField;
import com.sap.jdo.model.jdo.JDORelationship;

/**
 * Base of references, collections, arrays and maps; each belongs to one field.
 */
public abstract class JDORelationshipImpl extends JDOElementImpl implements JDORelationship {

    private JDOField declaringField;

    public JDOField getDeclaringField()
    {
        return declaringField;
    }

    void setDeclaringField(JDOField declaringField)
    {
        this.declaringField = declaringField;
    }

    /**
     * JDO 1.0 metadata cannot state an inverse, so there is none.
     */
    public JDORelationship getInverseRelationship()
    {
        return null;
    }

    /**
     * Resolves a type name as the declaring class does.
     */
    Object getTypeForName(String typeName)
    {
        return ((JDOClassImpl)declaringField.getDeclaringClass()).getTypeForName(typeName);
    }

}
