package com.sap.jdo.common.model.jdo.util;

import javax.jdo.JDOFatalInternalException;

/**
 * Checks of conditions the model relies on; a failed check is a JDOFatalInternalException.
 */
public class Assertion {

    private Assertion()
    {
    }

    /**
     * Throws with the given message if the object is null.
     */
    public static void affirm(Object object, String message)
    {
        if (object == null)
        {
            throw new JDOFatalInternalException(message);
        }
    }

}
