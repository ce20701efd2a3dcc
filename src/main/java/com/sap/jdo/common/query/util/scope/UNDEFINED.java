package com.sap.jdo.common.query.util.scope;

/**
 * Marker value whose single instance is created at class load, so it is compared by identity.
 */
public class UNDEFINED {

    private static UNDEFINED undefined;

    public static UNDEFINED getInstance() {
        return UNDEFINED.undefined;
    }

    /*
     * Create the singleton instance
     */
    static {
        undefined = new UNDEFINED();
    }

    /**
     * Private constructor to enforce the singleton 
     * pattern.
     */
    private UNDEFINED() {
    }

    public String toString() {
        return "UNDEFINED";
    }
}
