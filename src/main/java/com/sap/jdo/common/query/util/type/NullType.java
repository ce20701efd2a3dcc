/*
 * Descriptor named "null" over Void.TYPE; it is compatible with the error type, any NullType or
 * any ClassDescriptor.
 */
package com.sap.jdo.common.query.util.type;

import com.sap.jdo.ClassDescriptor;
import com.sap.jdo.TypeDescriptor;
import com.sap.jdo.common.descriptor.TypeDescriptorImpl;

public class NullType extends TypeDescriptorImpl {

    protected NullType() {
        super("null", Void.TYPE);
    }

    public boolean isCompatibleWith(TypeDescriptor other) {
        return ((other.equals(TypeTable.errorType)) ||
            (other instanceof NullType) ||
            (other instanceof ClassDescriptor)
            );
    }
}
