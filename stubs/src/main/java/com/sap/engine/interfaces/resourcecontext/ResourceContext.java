// Stand-in for the application server's resource context (com.sap.engine.interfaces.resourcecontext):
// the scope of a component's method calls in which the connections it takes are held.
package com.sap.engine.interfaces.resourcecontext;

public interface ResourceContext {

	void enterMethod(String method) throws ResourceContextException;

	void exitMethod(String method, boolean release) throws ResourceContextException;
}
