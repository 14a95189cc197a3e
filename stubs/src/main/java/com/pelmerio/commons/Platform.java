package com.pelmerio.commons;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for this project: replaces the com.pelmerio.commons Platform class, which no registry
 * serves, with the one member rdbc calls.
 */
public class Platform {
	private static final Logger LOGGER = Logger.getLogger(Platform.class.getName());

	/**
	 * Logs the error at SEVERE.
	 */
	public static void log(Throwable t) {
		LOGGER.log(Level.SEVERE, t.getMessage(), t);
	}
}
