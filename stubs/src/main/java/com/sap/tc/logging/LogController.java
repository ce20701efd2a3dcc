// Stand-in for the abstract log controller of the application server's logging API (com.sap.tc.logging):
// the severity checks and trace calls the project makes, handed on to one java.util.logging Logger.
// A trace call never throws. As in the server, the project's traces (locations under com.sap) are off
// until a configuration sets a severity for them (PropertiesConfigurator).
package com.sap.tc.logging;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public abstract class LogController {

	/** Held so that java.util.logging keeps its level. */
	private static final Logger TRACES = Logger.getLogger("com.sap");

	static {
		TRACES.setLevel(Level.OFF);
	}

	final Logger logger;

	LogController(String name) {
		logger = Logger.getLogger(name);
	}

	public boolean beDebug() {
		return logger.isLoggable(Level.FINEST);
	}

	public boolean bePath() {
		return logger.isLoggable(Level.FINER);
	}

	public boolean beInfo() {
		return logger.isLoggable(Level.INFO);
	}

	public boolean beWarning() {
		return logger.isLoggable(Level.WARNING);
	}

	/** Logs msg (with {n} placeholders filled from args) at the level of severity; never throws. */
	void log(int severity, String subloc, String msg, Object[] args, Throwable t) {
		try {
			final Level level = Severity.toLevel(severity);
			if (!logger.isLoggable(level)) {
				return;
			}
			final LogRecord r = new LogRecord(level, format(msg, args));
			r.setLoggerName(logger.getName());
			r.setSourceClassName(logger.getName());
			r.setSourceMethodName(subloc);
			r.setThrown(t);
			logger.log(r);
		}
		catch (RuntimeException e) {
			// tracing must not disturb the caller
		}
	}

	private static String format(String msg, Object[] args) {
		if (args == null || args.length == 0 || msg == null) {
			return msg;
		}
		final Object[] strings = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			strings[i] = String.valueOf(args[i]);
		}
		try {
			return MessageFormat.format(msg, strings);
		}
		catch (IllegalArgumentException e) {
			return msg + " " + java.util.Arrays.toString(strings);
		}
	}
}
