/*
 * Query error type that is unchecked because it extends JDOUserException, with an optional message
 * and nested cause.
 */
package com.sap.jdo.query;

import javax.jdo.JDOUserException;

public class JDOQueryException
    extends JDOUserException
{
    public JDOQueryException()
        { super(); }
    
    public JDOQueryException(String msg)
        { super(msg); }
    
    public JDOQueryException(String msg, Throwable nested)
        { super(msg, nested); }
}
