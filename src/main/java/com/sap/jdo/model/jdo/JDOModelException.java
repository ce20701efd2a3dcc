package com.sap.jdo.model.jdo;

/**
 * Checked exception for errors while building or reading a JDO model.
 */
public class JDOModelException extends Exception {

    public JDOModelException(String msg)
    {
        super(msg);
    }

    public JDOModelException(String msg, Throwable cause)
    {
        super(msg, cause);
    }

}
