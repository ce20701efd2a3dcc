package com.sap.jdo.common.query.tree;

import com.sap.jdo.query.NodeVisitor;
import com.sap.jdo.query.ParameterAccessExpression;

public final class ParameterAccessExpr extends IdentifierExpr implements ParameterAccessExpression {

    /**
     * Unlike a variable access, the node keeps the declared class, primitive or not.
     */
    ParameterAccessExpr(Class clazz, String name) {
        super(PARAMETER_ACCESS, name, clazz);
    }

    public void arrive(NodeVisitor vis) {
        vis.arrive(this);
    }

    public Object leave(NodeVisitor vis, Object[] childVals) {
        return vis.leave(this, childVals);
    }
}
