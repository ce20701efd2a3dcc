/*
 * Unary plus over one operand child; Tree.newUnary makes it for UNARY_PLUS, promoting the
 * operand's class as for arithmetic, so a byte gives int and a long stays long.
 */
package com.sap.jdo.common.query.tree;

import com.sap.jdo.query.UnaryPlusExpression;
import com.sap.jdo.query.NodeVisitor;

public class UnaryPlusExpr extends UnaryExpr implements UnaryPlusExpression {

    public UnaryPlusExpr() {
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
