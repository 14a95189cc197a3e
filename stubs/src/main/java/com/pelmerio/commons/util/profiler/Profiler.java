package com.pelmerio.commons.util.profiler;

/**
 * Stand-in for this project: replaces the com.pelmerio.commons profiler with the members rdbc
 * calls, and setEnabled for a caller to turn it on. Off until setEnabled(true).
 */
public class Profiler {
	private static volatile boolean enabled;

	public static boolean isEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean enabled) {
		Profiler.enabled = enabled;
	}

	/**
	 * A new aggregator labelled with type and info.
	 */
	public static ProfilerAggregator startProfileBlock(String type, String info) {
		return new ProfilerAggregator(type, info);
	}

	/**
	 * In nanoseconds.
	 */
	public static long getCurrentTime() {
		return System.nanoTime();
	}

	/**
	 * Counts one execution and adds its time since startTime; returns that time.
	 */
	public static long endProfileBlock(ProfilerAggregator aggregator, long startTime) {
		long time = getCurrentTime()-startTime;
		aggregator.add(time);
		return time;
	}

	/**
	 * Adds time to the aggregator's fetch time; totalTime is the block's time so far.
	 */
	public static void addSubInfo(ProfilerAggregator aggregator, long totalTime, long time) {
		aggregator.addSubTime(time);
	}
}
