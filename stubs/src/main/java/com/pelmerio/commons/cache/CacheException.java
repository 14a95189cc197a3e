package com.pelmerio.commons.cache;

/**
 * Stand-in for this project: replaces the com.pelmerio.commons cache exception.
 */
public class CacheException extends Exception {
	private static final long serialVersionUID = 1L;
}
