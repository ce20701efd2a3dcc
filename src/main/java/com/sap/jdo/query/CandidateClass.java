package com.sap.jdo.query;

/**
 * Node naming the candidate class of a query, which is its getJavaClass().
 */
public interface CandidateClass
    extends Node
{}
