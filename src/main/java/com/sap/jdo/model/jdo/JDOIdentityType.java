package com.sap.jdo.model.jdo;

/**
 * The identity type values of a class and their XML names.
 */
public class JDOIdentityType {

    public static final int UNSPECIFIED = 0;
    public static final int APPLICATION = 1;
    public static final int DATASTORE = 2;
    public static final int NONDURABLE = 4;

    private JDOIdentityType()
    {
    }

    /**
     * Converts "application", "datastore" or "nondurable"; any other text gives UNSPECIFIED.
     */
    public static int toJDOIdentityType(String value)
    {
        if ("application".equals(value))
        {
            return APPLICATION;
        }
        if ("datastore".equals(value))
        {
            return DATASTORE;
        }
        if ("nondurable".equals(value))
        {
            return NONDURABLE;
        }
        return UNSPECIFIED;
    }

}
