/*
 * Query tree node for a variable reference; arrive and leave pass this node to the visitor's own
 * overloads, so visitors can handle variable access apart from other identifiers.
 */
package com.sap.jdo.common.query.tree;

import antlr.Token;

import com.sap.jdo.query.NodeVisitor;
import com.sap.jdo.query.VariableAccessExpression;

public final class VariableAccessExpr extends IdentifierExpr implements VariableAccessExpression {

    public VariableAccessExpr () { super(); }

    public VariableAccessExpr (Token tok) { initialize(tok); }

    VariableAccessExpr(Class clazz, String name) {
        // The class goes through Tree.toWrapperClass before reaching the superclass, tagged with
        // the VARIABLE_ACCESS kind.
        super(VARIABLE_ACCESS, name, Tree.toWrapperClass(clazz));
    }

    public void arrive(NodeVisitor vis) {
        vis.arrive(this);
    }

    public Object leave(NodeVisitor vis, Object[] childVals) {
        return vis.leave(this, childVals);
    }
}
