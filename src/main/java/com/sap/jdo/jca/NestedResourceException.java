/*
 * Extends ResourceException so that a linked cause shows up in both toString and stack-trace
 * output. The constructor stores the cause through setLinkedException. Each printing method then
 * adds the cause's own text or trace after the normal output.
 */
package com.sap.jdo.jca;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.resource.ResourceException;

/**
 * Enhancing the ResourceException to support Nested Exceptions
 */
public class NestedResourceException extends ResourceException {

    /**
     * Create a ResourceException enhanced with a nested (=linked) exception
     *
     * @param message
     * @param nestedThrowable
     */
	public NestedResourceException(String message, Exception nestedThrowable) {
		super(message);
		// The cause is kept as the linked exception, so getLinkedException returns it and every
		// override below checks that value for null.
		this.setLinkedException(nestedThrowable);
	}

    /**
     * Builds the result as the normal text plus " -> NestedThrowable:" and the cause's toString,
     * or only the normal text when there is no cause.
     */
    public String toString() {
        StringBuffer s = new StringBuffer(200);
        s.append(super.toString());
        if (getLinkedException() != null) {
            s.append(" -> ");
            s.append("NestedThrowable:");
            s.append(getLinkedException().toString());
        }
        return s.toString();
    }

    public void printStackTrace() {
        printStackTrace(System.err);
    }

    public void printStackTrace(PrintStream s) {
        // The lock on the stream keeps the outer trace, the marker line and the cause's trace
        // together while other code locks the same stream.
        synchronized (s) {
            super.printStackTrace(s);
            if (getLinkedException() != null) {
                s.println("NestedThrowableStackTrace");
                getLinkedException().printStackTrace(s);
            }
        }
    }

    public void printStackTrace(PrintWriter s) {
        synchronized (s) {
            super.printStackTrace(s);
            if (getLinkedException() != null) {
                s.println("NestedThrowableStackTrace");
                getLinkedException().printStackTrace(s);
            }
        }
    }
}
