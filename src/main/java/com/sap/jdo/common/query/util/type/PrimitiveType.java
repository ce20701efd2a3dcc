/*
 * Descriptor for a primitive type that can be linked to its wrapper descriptor through setWrapper;
 * it is compatible only with other PrimitiveType instances.
 */
package com.sap.jdo.common.query.util.type;

import com.sap.jdo.TypeDescriptor;
import com.sap.jdo.common.descriptor.TypeDescriptorImpl;

/**
  * A <code>PrimitiveType</code> encapsulates a java.lang primitive type, 
  * such as int.
  *
  * @see           ClassType
  * @see           Class
  */
public class PrimitiveType extends TypeDescriptorImpl {

    /**
     * Stays null until setWrapper is called.
     */
    protected WrapperClassType wrapper;

    protected PrimitiveType(String name, Class javaClass) {
        super(name, javaClass);
    }

    public boolean isCompatibleWith(TypeDescriptor other) {
        if (other instanceof PrimitiveType) {
            // For primitive classes, isAssignableFrom holds only for the same class, so int
            // matches int but not long.
            return ((PrimitiveType)other).getJavaClass().isAssignableFrom(getJavaClass());
        }
        return false;
    }

    public WrapperClassType getWrapper() {
        return wrapper;
    }

    public void setWrapper(WrapperClassType aClass) {
        wrapper = aClass;
    }
}
