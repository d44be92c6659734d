package net.evterel.util;

import java.util.logging.Level;

/**
 * A simple logger: the JDK's logging does the work.
 */
public class SLogger {

	private java.util.logging.Logger logger;

	SLogger(java.util.logging.Logger l) {
		logger = l;
	}

	public void info(String msg) {
		logger.info(msg);
	}

	public void warn(String msg) {
		logger.warning(msg);
	}

	public void error(String msg) {
		logger.log(Level.SEVERE, msg);
	}
}
