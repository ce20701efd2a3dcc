/*
 * Declaration node of one query parameter; the public constructors serve the parser, and
 * Tree.declareParameter uses the package one, which hands Decl the code PARAMETER_DECLARATION, the
 * text "ParameterDeclaration", the type node and the name.
 */
package com.sap.jdo.common.query.tree;

import antlr.Token;

import com.sap.jdo.query.NodeVisitor;
import com.sap.jdo.query.ParameterDeclaration;

public final class ParameterDecl extends Decl implements ParameterDeclaration {

    public ParameterDecl(Token tok) {
        initialize(tok);
    }

    public ParameterDecl() { }

    ParameterDecl(Type type, String name) {
        super(PARAMETER_DECLARATION, "ParameterDeclaration", type, name);
    }

    public void arrive(NodeVisitor vis) {
        vis.arrive(this);
    }

    public Object leave(NodeVisitor vis, Object[] childVals) {
        return vis.leave(this, childVals);
    }
}
