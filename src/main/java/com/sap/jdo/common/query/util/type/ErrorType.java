/*
 * Placeholder type named jdoErrorType over Void.TYPE that reports every other type as compatible.
 */
package com.sap.jdo.common.query.util.type;

import com.sap.jdo.TypeDescriptor;
import com.sap.jdo.common.descriptor.TypeDescriptorImpl;

public class ErrorType extends TypeDescriptorImpl {

    protected ErrorType() {
        super("jdoErrorType", Void.TYPE);
    }

    public boolean isCompatibleWith(TypeDescriptor other) {
        return true;
    }
}
