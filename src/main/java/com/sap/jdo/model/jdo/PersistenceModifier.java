package com.sap.jdo.model.jdo;

/**
 * The persistence modifier values of a field and their XML names.
 */
public class PersistenceModifier {

    public static final int UNSPECIFIED = 0;
    public static final int NONE = 1;
    public static final int TRANSACTIONAL = 2;
    public static final int PERSISTENT = 4;

    private PersistenceModifier()
    {
    }

    /**
     * Converts "none", "transactional" or "persistent"; any other text gives UNSPECIFIED.
     */
    public static int toPersistenceModifier(String value)
    {
        if ("persistent".equals(value))
        {
            return PERSISTENT;
        }
        if ("transactional".equals(value))
        {
            return TRANSACTIONAL;
        }
        if ("none".equals(value))
        {
            return NONE;
        }
        return UNSPECIFIED;
    }

}
