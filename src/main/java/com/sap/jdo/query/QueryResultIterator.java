/*
 * Iterator over query results that also offers close() to release resources.
 */
package com.sap.jdo.query;

import java.util.Iterator;

public interface QueryResultIterator
    extends Iterator
{
    void close();
}
