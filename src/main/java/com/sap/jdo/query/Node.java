package com.sap.jdo.query;

import java.io.Serializable;

/**
 * Base interface for all kinds of nodes in the expression tree of
 * JDOQL queries. Implements the <code>NodeVisitor</code> pattern
 * and defines basic query-related constants.
 * @see NodeVisitor
 */
public interface Node
    extends Serializable
{
    /** JDOQLParser boolean expression */
    public static final int OR   = 30;
    /** JDOQLParser boolean expression */
    public static final int AND  = 32;

    /** JDOQLParser comparison operator */
    public static final int EQUALS     = 20;
    /** JDOQLParser comparison operator */
    public static final int NOT_EQUALS = 21;
    /** JDOQLParser comparison operator */
    public static final int GE         = 22;
    /** JDOQLParser comparison operator */
    public static final int GT         = 23;
    /** JDOQLParser comparison operator */
    public static final int LT         = 25;
    /** JDOQLParser comparison operator */
    public static final int LE         = 24;

    /** JDOQLParser additive operator */
    public static final int PLUS = 26;
    /** JDOQLParser additive operator */
    public static final int MINUS = 27;
    
    /** JDOQLParser multiplicative operator */
    public static final int TIMES = 28;
    /** JDOQLParser multiplicative operator */
    public static final int DIV   = 29;

    /** JDOQLParser unary expression */
    public static final int COMPLEMENT = 35;

    /** JDOQLParser numeric literal */
    public static final int INT_LITERAL    = 36;
    /** JDOQLParser numeric literal */
    public static final int LONG_LITERAL   = 37;
    /** JDOQLParser numeric literal */
    public static final int FLOAT_LITERAL  = 38;
    /** JDOQLParser numeric literal */
    public static final int DOUBLE_LITERAL = 39;
    
    /**
     * getTokenType returns one of these codes, so every value must stay distinct. Codes are not
     * declared in numeric order, so check the whole list before adding one.
     */
    public static final int IDENTIFIER = 42;

    /** JDOQLParser declaration node */
    public static final int PARAMETER_DECLARATION = 70;
    /** JDOQLParser declaration node */
    public static final int VARIABLE_DECLARATION  = 71;

    /**
     * Parameter access is 88 and variable access is 87, declared in reverse numeric order.
     */
    public static final int PARAMETER_ACCESS = 88;
    public static final int VARIABLE_ACCESS = 87;

    /** Node type for literals */
    public static final int CONSTANT        = 90;
    /**
     * The remaining literal codes. CHAR_LITERAL is 40, next to the numeric literals 36 to 39, not
     * in the 90s with the others.
     */
    public static final int BOOLEAN_LITERAL = 91;
    public static final int CHAR_LITERAL    = 40;
    public static final int BYTE_LITERAL    = 92;
    public static final int SHORT_LITERAL   = 93;

    /** JDOQLParser String method call */
    public static final int CONTAINS = 83;
    /** JDOQLParser String method call */
    public static final int STARTS_WITH = 84;
    /** JDOQLParser String method call */
    public static final int ENDS_WITH = 85;
    /** JDOQLParser Collection method call */
    public static final int IS_EMPTY = 86;
    
    /**
     * Instance field access; static field access has its own code, STATIC_FIELD_ACCESS (81).
     */
    public static final int FIELD_ACCESS = 80;

    
    /** Node type for ordering nodes */
    public static final int ASCENDING  = 7;
    public static final int DESCENDING = 8;
    
    /**
     * Code for the node naming the query's candidate class.
     */
    public static final int CANDIDATE_CLASS = 69;

    /** Node types for the query structure nodes */
    public static final int THIS       = 6;
    /**
     * QUERY_TREE marks the root node; TYPE and CAST codes follow out of numeric order.
     */
    public static final int QUERY_TREE = 68;
    public static final int TYPE = 89;
    public static final int CAST = 79;
    
    public static final int STATIC_FIELD_ACCESS = 81;

    /**
     * In Java terms these are the conditional || and && operators, kept apart from OR (30) and AND
     * (32).
     */
    public static final int CONDITIONAL_OR  = 31;
    public static final int CONDITIONAL_AND  = 33;

    /**
     * Logical negation, a separate code from COMPLEMENT (35).
     */
    public static final int NOT = 34;

    /**
     * Sign operators on one operand, distinct from the binary MINUS (27) and PLUS (26).
     */
    public static final int UNARY_MINUS = 76;

    public static final int UNARY_PLUS = 77;

    /** Returns the object represented by this node */
    Object getObject();

    /** Sets the object represented by this node */
    void setObject(Object o);

    /** Returns the parent node */
    Node getParent();

    /** Sets the parent node */
    void setParent(Node p);

    /** Returns all children for this node */
    Node[] getChildren();

    /** Returns the specific java class for the node, may be <code>null</code> */
    Class getJavaClass();

    /** Internal constant that determines what type of node this is from the list above */
    int getTokenType();

    /**
     * Implements the first part of the visit for this node. To visit a
     * node the node tells the visitor that it is has arrived at the
     * node. Then the visitor visits the children one by one and
     * informs the node when it leaves.
     * @see NodeVisitor#arrive
     * @see #walkNextChild
     * @see NodeVisitor#leave
     * @see #leave
     */
    void arrive(NodeVisitor v);

    /**
     * Walks the children of this node as part of the visit. The
     * visitor must invoke this method to allow the node to further
     * walk its children. All children are visited one by one and are
     * indexed starting at 0. This allows the client to decide which
     * children to visit, etc. <code>index</code> starts at
     * <code>0</code>; it must be incremented by one for every visited
     * child.
     * @param v the visitor that allows the node to walk its child
     * @param obj the visitor's state object
     * @param index the index of the next child to visit
     * @return <code>true</code> to indicate there are more objects to
     * visit; <code>false</code> to indicate that the node is done
     * with visiting its children
     */
    boolean walkNextChild(NodeVisitor v, Object obj, int index);
    
    /**
     * Implements the second part of a visit. After finishing visiting
     * its children the node informs the visitor that it is leaving. The
     * parent node calls this method because of a previous callback from
     * the visitor.
     */
    Object leave(NodeVisitor v, Object[] childObjects);
}
