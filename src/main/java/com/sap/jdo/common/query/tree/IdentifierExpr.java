package com.sap.jdo.common.query.tree;

import antlr.Token;

import com.sap.jdo.query.IdentifierExpression;
import com.sap.jdo.query.NodeVisitor;

/**
 * An identifier: as made by the parser still unresolved, as made by the Tree factory the access
 * to this, a parameter, a variable or a field.
 */
public class IdentifierExpr extends Node implements IdentifierExpression {

    public IdentifierExpr() {
    }

    public IdentifierExpr(Token tok) {
        initialize(tok);
    }

    IdentifierExpr(int tokenType, String name, Class javaClass) {
        super(tokenType, name, javaClass);
    }

    public String getName() {
        return getText();
    }

    public String getTypeName() {
        return (javaClass == null) ? null : javaClass.getName();
    }

    public void arrive(NodeVisitor vis) {
        vis.arrive(this);
    }

    public Object leave(NodeVisitor vis, Object[] childVals) {
        return vis.leave(this, childVals);
    }
}
