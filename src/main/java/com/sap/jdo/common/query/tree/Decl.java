package com.sap.jdo.common.query.tree;

import com.sap.jdo.query.Declaration;

/**
 * Base class of parameter and variable declarations. The parser's declarations have the type
 * node and the name as children; those made by the Tree factory have a Type node as child and
 * hold the name.
 */
public abstract class Decl extends Node implements Declaration {

    protected String name;

    public Decl() {
    }

    Decl(int tokenType, String text, Type type, String name) {
        super(tokenType, text, type.getJavaClass());
        this.name = name;
        add(type);
    }

    public String getName() {
        return name;
    }
}
