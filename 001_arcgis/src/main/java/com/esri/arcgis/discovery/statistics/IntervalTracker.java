package com.esri.arcgis.discovery.statistics;

import java.util.concurrent.TimeUnit;

/**
 * Tracks the boundaries of fixed intervals. Boundaries are whole multiples of
 * the interval since the epoch.
 */
public class IntervalTracker
{
	private long intervalMillis = 0;
	private long nextIntervalTime = 0;

	/**
	 * Sets the interval and moves the next boundary to the first one after now.
	 */
	public synchronized void setInterval(long interval, TimeUnit unit)
	{
		intervalMillis = unit.toMillis(interval);
		nextIntervalTime = boundaryAfter(System.currentTimeMillis());
	}

	/**
	 * @return the next interval boundary, in milliseconds since the epoch
	 */
	public synchronized long getNextIntervalTime()
	{
		return nextIntervalTime;
	}

	/**
	 * Moves the next boundary to the first one after both now and the current
	 * boundary.
	 */
	public synchronized void advanceIntervalTime()
	{
		nextIntervalTime = boundaryAfter(Math.max(System.currentTimeMillis(), nextIntervalTime));
	}

	private long boundaryAfter(long time)
	{
		if (intervalMillis <= 0)
			return time;
		return (time / intervalMillis + 1) * intervalMillis;
	}
}
