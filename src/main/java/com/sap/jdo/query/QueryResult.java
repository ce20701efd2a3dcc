/*
 * Collection of query results that is released through close().
 */
package com.sap.jdo.query;

import java.util.Collection;

public interface QueryResult
    extends Collection
{
    void close();
}
