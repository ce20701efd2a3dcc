package com.sap.jdo.common.query.tree;

import antlr.Token;
import antlr.collections.AST;

import com.sap.jdo.common.query.jdoqlc.JDOQLAST;
import com.sap.jdo.query.NodeVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class of the query tree nodes. The parser makes plain Nodes for the parts that need no
 * class of their own (imports, dots, argument lists, primitive type names); the semantic pass
 * replaces its trees by nodes made through the Tree factory, which know their java class.
 */
public class Node extends JDOQLAST implements com.sap.jdo.query.Node {

    protected Object object;

    protected com.sap.jdo.query.Node parent;

    protected Class javaClass;

    public Node() {
    }

    public Node(Token tok) {
        initialize(tok);
    }

    protected Node(int tokenType, String text, Class javaClass) {
        initialize(tokenType, text);
        this.javaClass = javaClass;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object o) {
        object = o;
    }

    public com.sap.jdo.query.Node getParent() {
        return parent;
    }

    public void setParent(com.sap.jdo.query.Node p) {
        parent = p;
    }

    public com.sap.jdo.query.Node[] getChildren() {
        List children = new ArrayList();
        for (AST child = getFirstChild(); child != null; child = child.getNextSibling()) {
            children.add(child);
        }
        return (com.sap.jdo.query.Node[])children.toArray(new com.sap.jdo.query.Node[children.size()]);
    }

    public Class getJavaClass() {
        return javaClass;
    }

    public int getTokenType() {
        return getType();
    }

    /**
     * Adds child as the last child of this node and makes this node its parent.
     */
    protected void add(com.sap.jdo.query.Node child) {
        addChild((AST)child);
        child.setParent(this);
    }

    public void arrive(NodeVisitor v) {
    }

    public boolean walkNextChild(NodeVisitor v, Object obj, int index) {
        return false;
    }

    public Object leave(NodeVisitor v, Object[] childObjects) {
        return null;
    }
}
