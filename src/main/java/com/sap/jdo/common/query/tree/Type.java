/*
 * Node whose text is the class name, such as "int" or "java.lang.String", returned by getTypeName;
 * the constructor needs a non-null class, since it calls getName on it.
 */
package com.sap.jdo.common.query.tree;

import com.sap.jdo.query.NodeVisitor;

/**
 * The declared type of a parameter or variable.
 */
public class Type extends Node implements com.sap.jdo.query.Type {

    Type(Class javaClass) {
        super(TYPE, javaClass.getName(), javaClass);
    }

    public String getTypeName() {
        return getText();
    }

    public void arrive(NodeVisitor vis) {
        vis.arrive(this);
    }

    public Object leave(NodeVisitor vis, Object[] childVals) {
        return vis.leave(this, childVals);
    }
}
