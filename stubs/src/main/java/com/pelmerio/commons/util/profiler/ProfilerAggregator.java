package com.pelmerio.commons.util.profiler;

/**
 * Stand-in for this project: replaces the com.pelmerio.commons profiler aggregator. Holds what
 * the Profiler recorded for one type and info, times in nanoseconds.
 */
public class ProfilerAggregator {
	private final String type;
	private final String info;
	private long count;
	private long time;
	private long subTime;

	ProfilerAggregator(String type, String info) {
		this.type = type;
		this.info = info;
	}

	synchronized void add(long time) {
		this.count++;
		this.time += time;
	}

	synchronized void addSubTime(long time) {
		this.subTime += time;
	}

	public String getType() {
		return type;
	}

	public String getInfo() {
		return info;
	}

	public synchronized long getCount() {
		return count;
	}

	public synchronized long getTime() {
		return time;
	}

	public synchronized long getSubTime() {
		return subTime;
	}
}
