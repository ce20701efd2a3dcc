package com.sap.jdo.common.query.tree;

import antlr.Token;

import com.sap.jdo.query.EqualsExpression;
import com.sap.jdo.query.NodeVisitor;

/**
 * Made by the parser with the code EQUAL; the Tree factory uses OBJECT_EQUAL for persistent
 * instances and COLLECTION_EQUAL for collections.
 */
public class EqualsExpr extends Node implements EqualsExpression {

    public EqualsExpr() {
    }

    public EqualsExpr(Token tok) {
        initialize(tok);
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
