package com.sap.jdo.query;

import javax.jdo.PersistenceManager;

/**
 * Identifier node reading an instance field of the value of its target expression.
 */
public interface FieldAccessExpression
    extends IdentifierExpression
{
    /**
     * Reads the field of instance, through the persistence manager if instance is managed by it.
     */
    Object getFieldValue(PersistenceManager pm, Object instance);
}
