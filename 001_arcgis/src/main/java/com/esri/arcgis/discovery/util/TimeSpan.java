package com.esri.arcgis.discovery.util;

/**
 * A span of time in epoch milliseconds, from start to end.
 */
public class TimeSpan {
	private final long start;
	private final long end;

	public TimeSpan(long start, long end) {
		this.start = start;
		this.end = end;
	}

	public long startTime() {
		return start;
	}

	public long endTime() {
		return end;
	}

	public long size() {
		return end - start;
	}
}
