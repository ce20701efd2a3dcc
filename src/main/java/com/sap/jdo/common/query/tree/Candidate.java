/*
 * Query tree node naming the candidate class. Its text is the class's full name and its Java class
 * is the class itself, and visitor steps go to the CandidateClass overloads.
 */
package com.sap.jdo.common.query.tree;

import com.sap.jdo.query.CandidateClass;
import com.sap.jdo.query.NodeVisitor;

/**
 * Names the candidate class of a query tree.
 */
public class Candidate extends Node implements CandidateClass {

    Candidate(Class javaClass) {
        super(CANDIDATE_CLASS, javaClass.getName(), javaClass);
    }

    public void arrive(NodeVisitor vis) {
        vis.arrive(this);
    }

    public Object leave(NodeVisitor vis, Object[] childVals) {
        return vis.leave(this, childVals);
    }
}
