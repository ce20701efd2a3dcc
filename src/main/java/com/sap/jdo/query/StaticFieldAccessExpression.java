/*
 * Identifier node whose field value is read through a given PersistenceManager.
 */
package com.sap.jdo.query;

import javax.jdo.PersistenceManager;

public interface StaticFieldAccessExpression
    extends IdentifierExpression
{
    Object getFieldValue(PersistenceManager pm);
}
