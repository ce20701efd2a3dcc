package com.sap.jdo.jca.cci;

import java.io.Serializable;

import javax.resource.cci.ResourceAdapterMetaData;

/**
 * Fixed metadata describing the SAP JDO resource adapter.
 */
public class SAPJDOResourceAdapterMetaData implements ResourceAdapterMetaData, Serializable {

    /**
     * All values are constants and the class holds no state, so every instance reports the same
     * metadata and serializes trivially.
     */
    public String getAdapterName() {
        return "SAPJDO";
    }
    
    public String getAdapterShortDescription() {
        return "Connector for a JDO datastore";
    }
    
    /**
     * @return The Name of the vendor
     */
    public String getAdapterVendorName() {
        return "SAP";
    }
    
    /**
     * Get the version of the adapter.
     * @return The adapter version
     */
    public String getAdapterVersion() {
        return "1.0";
    }
    
    /**
     * Get the interaction class names that an application can use with
     * the connections through the adapter.  No interaction specs are
     * supported, so this is always empty.
     * @return Interaction class names
     */
    public String[] getInteractionSpecsSupported() {
        // A new array is returned on each call, so a caller that modifies it affects no other
        // caller.
        return new String[] {};
    }
    
    /**
     * Get the specification version
     * @return The specification version
     */
    public String getSpecVersion() {
        return "1.0";
    }
    
    /**   
     * Determine if the adapter supports giving both an input and an output
     * a record to execute.
     */
    public boolean supportsExecuteWithInputAndOutputRecord() {
        // Both execute variants report false, consistent with no interaction specs being
        // supported.
        return false;
    }
    
    /**   
     * Determine if the adapter supports giving only an input record to execute.
     */
    public boolean supportsExecuteWithInputRecordOnly() {
        return false;
    }
    
    /**
     * Determine if the local transaction demarcation is supported.
     */
    public boolean supportsLocalTransactionDemarcation() {
        return false;
    }
    
    /**
     * Prints the main ResourceAdapterMetaData info
     */
    public String toString() {
        // Lists only the name, description, vendor, versions and local transaction flag;
        // interaction specs and the execute flags are left out.
        return new StringBuffer()
        .append( "[ResourceAdapterMetaData]"                                                            )
        .append( "\n\tAdapterName = "                     ).append( getAdapterName()                   )
        .append( "\n\tAdapterShortDescription = "          ).append( getAdapterShortDescription()      )
        .append( "\n\tAdapterVendorName = "               ).append( getAdapterVendorName()             )
        .append( "\n\tAdapterVersion = "                  ).append( getAdapterVersion()                )
        .append( "\n\tSpecVersion = "                     ).append( getSpecVersion()                   )
        .append( "\n\tsupportsLocalTransactionDemarcation = "                                      )
        .append(         supportsLocalTransactionDemarcation()                                        )
        .toString();
    }
    
}
