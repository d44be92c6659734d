package net.evterel.util;

/**
 * Gives the named loggers of the application.
 */
public class Logger {

	public static SLogger getSLogger(String name) {
		return new SLogger(java.util.logging.Logger.getLogger(name));
	}
}
