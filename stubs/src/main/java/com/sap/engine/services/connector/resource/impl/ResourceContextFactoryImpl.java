// Stand-in for the application server's resource-context factory implementation
// (com.sap.engine.services.connector.resource.impl). Outside a server there are no connection handles
// to scope, so a context only keeps the nesting of the methods entered on it: exitMethod must name the
// method entered last, otherwise it throws ResourceContextException.
package com.sap.engine.services.connector.resource.impl;

import com.sap.engine.interfaces.resourcecontext.ResourceContext;
import com.sap.engine.interfaces.resourcecontext.ResourceContextException;
import com.sap.engine.interfaces.resourcecontext.ResourceContextFactory;

import java.util.ArrayDeque;

public class ResourceContextFactoryImpl implements ResourceContextFactory {

	private static final ResourceContextFactoryImpl INSTANCE = new ResourceContextFactoryImpl();

	public static ResourceContextFactory getInstance() {
		return INSTANCE;
	}

	public ResourceContext createContext(String applicationName, String componentName, boolean shared) {
		return new Context(applicationName + "/" + componentName);
	}

	private static final class Context implements ResourceContext {

		private final String name;
		private final ArrayDeque<String> entered = new ArrayDeque<String>();

		Context(String name) {
			this.name = name;
		}

		public synchronized void enterMethod(String method) {
			entered.push(method);
		}

		public synchronized void exitMethod(String method, boolean release) throws ResourceContextException {
			if (!method.equals(entered.peek())) {
				throw new ResourceContextException(name + ": exit from " + method + " which was not entered last");
			}
			entered.pop();
		}
	}
}
