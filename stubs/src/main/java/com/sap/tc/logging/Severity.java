// Stand-in for the severity constants of the application server's logging API (com.sap.tc.logging),
// with their mapping onto java.util.logging levels.
package com.sap.tc.logging;

import java.util.logging.Level;

public final class Severity {

	public static final int ALL = 0;
	public static final int DEBUG = 100;
	public static final int PATH = 200;
	public static final int INFO = 300;
	public static final int WARNING = 400;
	public static final int ERROR = 500;
	public static final int FATAL = 600;
	public static final int MAX = 700;
	public static final int NONE = 701;

	private Severity() {
	}

	/** The JUL level a severity is logged at: ALL/DEBUG FINEST, PATH FINER, INFO, WARNING, ERROR/FATAL SEVERE. */
	static Level toLevel(int severity) {
		if (severity <= DEBUG) {
			return Level.FINEST;
		}
		if (severity <= PATH) {
			return Level.FINER;
		}
		if (severity <= INFO) {
			return Level.INFO;
		}
		if (severity <= WARNING) {
			return Level.WARNING;
		}
		return severity > MAX ? Level.OFF : Level.SEVERE;
	}

	/** Parses a severity given by name (DEBUG, PATH, ...) or number; -1 when neither. */
	static int parse(String s) {
		switch (s.trim().toUpperCase()) {
			case "ALL": case "MIN": return ALL;
			case "DEBUG": return DEBUG;
			case "PATH": return PATH;
			case "INFO": return INFO;
			case "WARNING": return WARNING;
			case "ERROR": return ERROR;
			case "FATAL": return FATAL;
			case "MAX": return MAX;
			case "NONE": return NONE;
			default:
				try {
					return Integer.parseInt(s.trim());
				}
				catch (NumberFormatException e) {
					return -1;
				}
		}
	}
}
