package com.pelmerio.commons.util.text;

/**
 * Stand-in for this project: replaces the com.pelmerio.commons SqlTextUtil with the member rdbc
 * calls.
 */
public class SqlTextUtil {

	/**
	 * Doubles each ' and, with addQuotes, wraps the result in ': it's gives 'it''s'.
	 */
	public static String encodeString(String s, boolean addQuotes) {
		String encoded = s.replace("'", "''");
		return addQuotes ? "'"+encoded+"'" : encoded;
	}
}
