// Stand-in for the application server's resource-context factory (com.sap.engine.interfaces.resourcecontext).
package com.sap.engine.interfaces.resourcecontext;

public interface ResourceContextFactory {

	ResourceContext createContext(String applicationName, String componentName, boolean shared);
}
