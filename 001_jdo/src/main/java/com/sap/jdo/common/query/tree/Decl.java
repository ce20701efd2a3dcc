package com.sap.jdo.common.query.tree;

import com.sap.jdo.query.Declaration;

/**
 * Base class of parameter and variable declarations. The parser's declarations have the type
 * node and the name as children; those made by the Tree factory hold a Type node and the name.
 */
public abstract class Decl extends Node implements Declaration {

    protected Type type;

    protected String name;

    public Decl() {
    }

    Decl(int tokenType, String text, Type type, String name) {
        super(tokenType, text, type.getJavaClass());
        this.type = type;
        this.name = name;
        add(type);
    }

    public String getName() {
        return name;
    }
}
