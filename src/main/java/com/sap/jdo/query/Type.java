/*
 * Query structure node that carries only a type name as a string.
 */
package com.sap.jdo.query;

public interface Type
    extends Node
{
    String getTypeName();
}
