package com.pelmerio.commons.util;

/**
 * Stand-in for this project: replaces the com.pelmerio.commons ISO-8601 formatter with the
 * members rdbc calls. Months count from 1.
 */
public class DateTimeISO8601 {

	public static String formatISO8601Date(int year, int month, int day) {
		return String.format("%04d-%02d-%02d", year, month, day);
	}

	public static String formatISO8601Time(int hour, int minute, int second) {
		return String.format("%02d:%02d:%02d", hour, minute, second);
	}

	/**
	 * Date and time joined by T, with .SSS only when millis is not 0.
	 */
	public static String formatISO8601(int year, int month, int day, int hour, int minute, int second, int millis) {
		String s = formatISO8601Date(year, month, day)+'T'+formatISO8601Time(hour, minute, second);
		return millis==0 ? s : s+String.format(".%03d", millis);
	}
}
