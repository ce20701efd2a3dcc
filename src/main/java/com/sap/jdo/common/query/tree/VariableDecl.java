/*
 * Query tree node for a variable declaration; arrive and leave pass this node to the matching
 * NodeVisitor overloads, and leave hands the visitor's result back to the caller.
 */
package com.sap.jdo.common.query.tree;

import antlr.Token;

import com.sap.jdo.query.NodeVisitor;
import com.sap.jdo.query.VariableDeclaration;

public final class VariableDecl extends Decl implements VariableDeclaration {

    public VariableDecl (Token tok) {
        initialize(tok);
    }

    public VariableDecl () { }

    VariableDecl(Type type, String name) {
        super(VARIABLE_DECLARATION, "VariableDeclaration", type, name);
    }

    public void arrive(NodeVisitor vis) {
        vis.arrive(this);
    }

    public Object leave(NodeVisitor vis, Object[] childVals) {
        return vis.leave(this, childVals);
    }
}
