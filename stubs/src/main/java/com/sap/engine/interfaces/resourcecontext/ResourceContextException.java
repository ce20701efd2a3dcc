// Stand-in for the application server's resource-context exception (com.sap.engine.interfaces.resourcecontext).
package com.sap.engine.interfaces.resourcecontext;

public class ResourceContextException extends Exception {

	public ResourceContextException(String message) {
		super(message);
	}
}
