// Stand-in for the trace location of the application server's logging API (com.sap.tc.logging):
// one Location per name, its calls handed on to the java.util.logging Logger of that name.
// entering/exiting/throwing/catching trace at PATH (FINER); a trace call never throws.
package com.sap.tc.logging;

import java.util.concurrent.ConcurrentHashMap;

public class Location extends LogController {

	private static final ConcurrentHashMap<String, Location> LOCATIONS = new ConcurrentHashMap<String, Location>();

	private Location(String name) {
		super(name);
	}

	public static Location getLocation(String name) {
		return LOCATIONS.computeIfAbsent(name, Location::new);
	}

	public static Location getLocation(Class c) {
		return getLocation(c.getName());
	}

	public void entering() {
		log(Severity.PATH, null, "Entering method", null, null);
	}

	public void entering(String subloc) {
		log(Severity.PATH, subloc, "Entering method", null, null);
	}

	public void entering(String subloc, Object[] args) {
		if (bePath()) {
			log(Severity.PATH, subloc, "Entering method with " + java.util.Arrays.toString(args), null, null);
		}
	}

	public void exiting() {
		log(Severity.PATH, null, "Exiting method", null, null);
	}

	public void exiting(Object result) {
		if (bePath()) {
			log(Severity.PATH, null, "Exiting method with " + result, null, null);
		}
	}

	public void throwing(Throwable t) {
		log(Severity.PATH, null, "Throwing", null, t);
	}

	public void throwing(String subloc, Throwable t) {
		log(Severity.PATH, subloc, "Throwing", null, t);
	}

	public void catching(String subloc, Throwable t) {
		log(Severity.PATH, subloc, "Catching", null, t);
	}

	public void pathT(String msg) {
		log(Severity.PATH, null, msg, null, null);
	}

	public void debugT(String msg) {
		log(Severity.DEBUG, null, msg, null, null);
	}

	public void debugT(String msg, Object[] args) {
		log(Severity.DEBUG, null, msg, args, null);
	}

	public void debugT(String subloc, String msg, Object[] args) {
		log(Severity.DEBUG, subloc, msg, args, null);
	}

	public void infoT(String msg) {
		log(Severity.INFO, null, msg, null, null);
	}

	public void infoT(String subloc, String msg) {
		log(Severity.INFO, subloc, msg, null, null);
	}

	public void infoT(String subloc, String msg, Object[] args) {
		log(Severity.INFO, subloc, msg, args, null);
	}

	public void warningT(String subloc, String msg, Object[] args) {
		log(Severity.WARNING, subloc, msg, args, null);
	}

	public void traceThrowableT(int severity, String msg, Throwable t) {
		log(severity, null, msg, null, t);
	}
}
