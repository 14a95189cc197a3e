package com.pelmerio.commons.util;

import java.util.Objects;

/**
 * Stand-in for this project: replaces the com.pelmerio.commons StringUtil with the members rdbc
 * calls.
 */
public class StringUtil {

	/**
	 * True for null and "".
	 */
	public static boolean isEmpty(String s) {
		return s==null || s.isEmpty();
	}

	/**
	 * Null-safe equality.
	 */
	public static boolean equals(String a, String b) {
		return Objects.equals(a, b);
	}
}
