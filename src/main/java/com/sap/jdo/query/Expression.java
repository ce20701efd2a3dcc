package com.sap.jdo.query;

/**
 * Node of a JDOQL expression; its value type is Node.getJavaClass().
 */
public interface Expression
    extends Node
{}
