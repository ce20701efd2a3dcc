package com.sap.jdo.model.jdo;

/**
 * How a null field value is stored, and the XML names of the values. NONE stores null,
 * EXCEPTION rejects it, DEFAULT stores the column default.
 */
public class NullValueTreatment {

    public static final int NONE = 0;
    public static final int EXCEPTION = 1;
    public static final int DEFAULT = 2;

    private NullValueTreatment()
    {
    }

    /**
     * Converts "exception" or "default"; any other text gives NONE.
     */
    public static int toNullValueTreatment(String value)
    {
        if ("exception".equals(value))
        {
            return EXCEPTION;
        }
        if ("default".equals(value))
        {
            return DEFAULT;
        }
        return NONE;
    }

}
