// Stand-in for the properties configurator of the application server's logging API (com.sap.tc.logging).
// Plain format: one line per location, "<location name>.severity = ALL|DEBUG|PATH|INFO|WARNING|ERROR|FATAL|NONE"
// (or a number); configure() sets the java.util.logging level of that location (and, by the Logger
// hierarchy, of the locations below it) and lowers the root handlers' level so that the records show.
package com.sap.tc.logging;

import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PropertiesConfigurator {

	private static final String SUFFIX = ".severity";

	private final Properties properties;

	public PropertiesConfigurator(Properties properties) {
		this.properties = properties;
	}

	public void configure() {
		for (String key : properties.stringPropertyNames()) {
			if (!key.endsWith(SUFFIX)) {
				continue;
			}
			final int severity = Severity.parse(properties.getProperty(key));
			if (severity < 0) {
				continue;
			}
			final Level level = Severity.toLevel(severity);
			Location.getLocation(key.substring(0, key.length() - SUFFIX.length())).logger.setLevel(level);
			for (Handler h : Logger.getLogger("").getHandlers()) {
				if (h.getLevel().intValue() > level.intValue()) {
					h.setLevel(level);
				}
			}
		}
	}
}
