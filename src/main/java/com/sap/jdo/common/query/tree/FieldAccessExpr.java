/*
 * Field access node. The factory-side constructor stores the field descriptor as the node's
 * object, takes the name and type from it, and adds the target as a child. getFieldValue then
 * reads the field from a given instance through that descriptor.
 */
package com.sap.jdo.common.query.tree;

import com.sap.jdo.FieldDescriptor;
import com.sap.jdo.PersistenceManagerInternal;
import com.sap.jdo.query.Expression;
import com.sap.jdo.query.FieldAccessExpression;
import com.sap.jdo.query.NodeVisitor;

import javax.jdo.PersistenceManager;

/**
 * Access to an instance field of the value of its only child, the target. The node's object is
 * the field's descriptor.
 */
public final class FieldAccessExpr extends IdentifierExpr implements FieldAccessExpression {

    FieldAccessExpr(Expression target, FieldDescriptor field) {
        super(FIELD_ACCESS, field.getName(), field.getType());
        setObject(field);
        add(target);
    }

    public Object getFieldValue(PersistenceManager pm, Object instance) {
        // The persistence manager must be a PersistenceManagerInternal, or the cast throws
        // ClassCastException.
        return ((FieldDescriptor)getObject()).getFieldValue((PersistenceManagerInternal)pm, instance);
    }

    public void arrive(NodeVisitor vis) {
        vis.arrive(this);
    }

    public boolean walkNextChild(NodeVisitor vis, Object obj, int index) {
        return vis.walkNextChild(this, obj, index);
    }

    public Object leave(NodeVisitor vis, Object[] childVals) {
        return vis.leave(this, childVals);
    }
}
