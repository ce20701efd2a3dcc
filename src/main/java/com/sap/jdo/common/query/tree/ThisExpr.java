/*
 * Identifier node for this; Tree.newThis makes it with text "this" and the candidate class, which
 * is null when no candidate class has been set on the tree.
 */
package com.sap.jdo.common.query.tree;

import antlr.Token;

import com.sap.jdo.query.NodeVisitor;
import com.sap.jdo.query.ThisExpression;

public class ThisExpr extends IdentifierExpr implements ThisExpression {

    public ThisExpr() {
    }

    public ThisExpr(Token tok) {
        initialize(tok);
    }

    ThisExpr(Class candidateClass) {
        super(THIS, "this", candidateClass);
    }

    public void arrive(NodeVisitor vis) {
        vis.arrive(this);
    }

    public Object leave(NodeVisitor vis, Object[] childVals) {
        return vis.leave(this, childVals);
    }
}
