/*
 * Forward-only iteration over Column objects, checked with hasNext before each next.
 */
package com.sap.jdo.sql.catalog;

public interface ColumnIterator
{
    boolean hasNext();
    
    Column next();
    
}
