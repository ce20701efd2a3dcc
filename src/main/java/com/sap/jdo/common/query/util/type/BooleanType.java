/*
 * Descriptor for primitive boolean, named "boolean" and backed by Boolean.TYPE.
 */
package com.sap.jdo.common.query.util.type;

public class BooleanType extends PrimitiveType {

    protected BooleanType() {
        super("boolean", Boolean.TYPE);
    }
}
