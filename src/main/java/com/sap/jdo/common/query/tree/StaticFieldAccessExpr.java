/*
 * Node of a static field access carrying the field's descriptor as its object;
 * Tree.newStaticFieldAccess makes it, and getFieldValue reads the value through that descriptor.
 */
package com.sap.jdo.common.query.tree;

import com.sap.jdo.FieldDescriptor;
import com.sap.jdo.query.NodeVisitor;
import com.sap.jdo.query.StaticFieldAccessExpression;

import javax.jdo.PersistenceManager;

/**
 * Access to a static field; the node's object is the field's descriptor.
 */
public final class StaticFieldAccessExpr extends IdentifierExpr implements StaticFieldAccessExpression {

    StaticFieldAccessExpr(FieldDescriptor field) {
        super(STATIC_FIELD_ACCESS, field.getName(), field.getType());
        // getFieldValue casts the object back to FieldDescriptor, so replacing it by another
        // object makes that cast fail.
        setObject(field);
    }

    public Object getFieldValue(PersistenceManager pm) {
        return ((FieldDescriptor)getObject()).getFieldValue(null);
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
