/*
 * Collects one service's request and timeout counters, its lifecycle event and four timed values,
 * each written as total, minimum, maximum and count of a Statistic. include folds another instance
 * into this one, so records can be summed. The to...String methods write four comma-separated line
 * forms, and the matching from...String parsers read them back, returning null on a wrong prefix,
 * a wrong field count or a bad number.
 */
package com.esri.arcgis.discovery.statistics;

import javax.management.openmbean.CompositeData;

/**
 * One service's statistics for an interval: request counters, timed values and its lifecycle event.
 */
public class ServiceStatistics
{
	private static final String SEPARATOR = ",";
	private static final String USAGE_PREFIX = "usage";
	private static final String INSTANCE_PREFIX = "instance";
	private static final String LIFECYCLE_PREFIX = "lifecycle";
	private static final String PLAIN_PREFIX = "stats";

	/**
	 * These are the values of lifecycleEvent; 0 means no event, which is the field's initial value
	 * and what hasLifecycleEvent tests for.
	 */
	private static final int CREATED = 1;
	private static final int DELETED = 2;

	private String serviceName;
	private long received;
	private long succeeded;
	private long failed;
	private long waitTimeouts;
	private long workTimeouts;
	private int lifecycleEvent;
	private Statistic usageTime = new Statistic();
	private Statistic waitTime = new Statistic();
	private Statistic responseTime = new Statistic();
	private Statistic runningInstances = new Statistic();

	public ServiceStatistics(String serviceName)
	{
		this.serviceName = serviceName;
	}

	/**
	 * Each timed value gets a new Statistic built from the other's, so later addValue calls on
	 * this copy do not go to the other's objects.
	 */
	public ServiceStatistics(ServiceStatistics other)
	{
		this.serviceName = other.serviceName;
		this.received = other.received;
		this.succeeded = other.succeeded;
		this.failed = other.failed;
		this.waitTimeouts = other.waitTimeouts;
		this.workTimeouts = other.workTimeouts;
		this.lifecycleEvent = other.lifecycleEvent;
		this.usageTime = new Statistic(other.usageTime);
		this.waitTime = new Statistic(other.waitTime);
		this.responseTime = new Statistic(other.responseTime);
		this.runningInstances = new Statistic(other.runningInstances);
	}

	public String getServiceName()
	{
		return serviceName;
	}

	/** Adds the other's counts and merges its timed values; its lifecycle event, if any, replaces this one's. */
	public void include(ServiceStatistics other)
	{
		received += other.received;
		succeeded += other.succeeded;
		failed += other.failed;
		waitTimeouts += other.waitTimeouts;
		workTimeouts += other.workTimeouts;
		if (other.lifecycleEvent != 0)
			lifecycleEvent = other.lifecycleEvent;
		usageTime.mergeStatistic(other.usageTime);
		waitTime.mergeStatistic(other.waitTime);
		responseTime.mergeStatistic(other.responseTime);
		runningInstances.mergeStatistic(other.runningInstances);
	}

	public void receievedRequest()
	{
		received++;
	}

	public void requestSucceeded()
	{
		succeeded++;
	}

	public void requestFailed()
	{
		failed++;
	}

	public void timedoutWaiting()
	{
		waitTimeouts++;
	}

	public void timedoutWorking()
	{
		workTimeouts++;
	}

	public void serviceCreated()
	{
		lifecycleEvent = CREATED;
	}

	public void serviceDeleted()
	{
		lifecycleEvent = DELETED;
	}

	public void addUsageTime(double value)
	{
		usageTime.addValue(value);
	}

	public void addWaitTime(double value)
	{
		waitTime.addValue(value);
	}

	public void addResponseTime(double value)
	{
		responseTime.addValue(value);
	}

	public void addRunningInstances(double value)
	{
		runningInstances.addValue(value);
	}

	/** The number of requests received. */
	public long getTotalRequests()
	{
		return received;
	}

	public boolean hasLifecycleEvent()
	{
		return lifecycleEvent != 0;
	}

	/** 1 created, 2 deleted, 0 none. */
	public int getServiceLifecycleEvent()
	{
		return lifecycleEvent;
	}

	/** usage,received,succeeded,failed,waitTimeouts,workTimeouts,usage time,wait time,response time,name */
	public String toUsageString()
	{
		// There are 19 fields: the prefix, five counts, three groups of four and the name;
		// fromUsageString depends on this count and these positions.
		StringBuilder sb = new StringBuilder(USAGE_PREFIX);
		appendCounts(sb);
		append(sb, usageTime);
		append(sb, waitTime);
		append(sb, responseTime);
		return sb.append(SEPARATOR).append(serviceName).toString();
	}

	/** instance,running instances,name */
	public String toInstanceString()
	{
		StringBuilder sb = new StringBuilder(INSTANCE_PREFIX);
		append(sb, runningInstances);
		return sb.append(SEPARATOR).append(serviceName).toString();
	}

	/** lifecycle,event,name */
	public String toLifecycleString()
	{
		// This is written even when there is no event, giving lifecycle,0,name.
		return LIFECYCLE_PREFIX + SEPARATOR + lifecycleEvent + SEPARATOR + serviceName;
	}

	/** stats,received,succeeded,failed,waitTimeouts,workTimeouts,event,usage,wait,response,running instances,name */
	@Override
	public String toString()
	{
		// There are 24 fields: prefix 0, counts 1 to 5, event 6, usage 7 to 10, wait 11 to 14,
		// response 15 to 18, running instances 19 to 22 and name 23; fromString reads these
		// positions.
		StringBuilder sb = new StringBuilder(PLAIN_PREFIX);
		appendCounts(sb);
		sb.append(SEPARATOR).append(lifecycleEvent);
		append(sb, usageTime);
		append(sb, waitTime);
		append(sb, responseTime);
		append(sb, runningInstances);
		return sb.append(SEPARATOR).append(serviceName).toString();
	}

	/** The whole statistics in the form of {@link #toString()}; it carries them across an MXBean interface. */
	public String getText()
	{
		return toString();
	}

	/** Rebuilds the statistics that an MXBean interface carried as open data, from their text. */
	public static ServiceStatistics from(CompositeData data)
	{
		// A text that fromString cannot parse gives null here.
		return fromString((String) data.get("text"));
	}

	public static ServiceStatistics fromUsageString(String line)
	{
		String[] f = fields(line, USAGE_PREFIX, 19);
		if (f == null)
			return null;
		try
		{
			ServiceStatistics st = new ServiceStatistics(f[18]);
			st.readCounts(f);
			st.usageTime = statistic(f, 6);
			st.waitTime = statistic(f, 10);
			st.responseTime = statistic(f, 14);
			return st;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	public static ServiceStatistics fromInstanceString(String line)
	{
		String[] f = fields(line, INSTANCE_PREFIX, 6);
		if (f == null)
			return null;
		try
		{
			ServiceStatistics st = new ServiceStatistics(f[5]);
			st.runningInstances = statistic(f, 1);
			return st;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	public static ServiceStatistics fromLifecycleString(String line)
	{
		String[] f = fields(line, LIFECYCLE_PREFIX, 3);
		if (f == null)
			return null;
		try
		{
			ServiceStatistics st = new ServiceStatistics(f[2]);
			// Any integer is accepted here, not only 1 or 2.
			st.lifecycleEvent = Integer.parseInt(f[1]);
			return st;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	public static ServiceStatistics fromString(String line)
	{
		String[] f = fields(line, PLAIN_PREFIX, 24);
		if (f == null)
			return null;
		try
		{
			ServiceStatistics st = new ServiceStatistics(f[23]);
			st.readCounts(f);
			st.lifecycleEvent = Integer.parseInt(f[6]);
			st.usageTime = statistic(f, 7);
			st.waitTime = statistic(f, 11);
			st.responseTime = statistic(f, 15);
			st.runningInstances = statistic(f, 19);
			return st;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	private void appendCounts(StringBuilder sb)
	{
		// The five counts are in the order readCounts takes them from fields 1 to 5, so a change
		// in order here needs the same change there.
		sb.append(SEPARATOR).append(received).append(SEPARATOR).append(succeeded).append(SEPARATOR).append(failed)
				.append(SEPARATOR).append(waitTimeouts).append(SEPARATOR).append(workTimeouts);
	}

	private void readCounts(String[] f)
	{
		received = Long.parseLong(f[1]);
		succeeded = Long.parseLong(f[2]);
		failed = Long.parseLong(f[3]);
		waitTimeouts = Long.parseLong(f[4]);
		workTimeouts = Long.parseLong(f[5]);
	}

	// total,min,max,count
	private static void append(StringBuilder sb, Statistic stat)
	{
		// The four fields are in the order statistic reads them: total at start, then minimum,
		// maximum, and count at start + 3.
		sb.append(SEPARATOR).append(stat.getTotal()).append(SEPARATOR).append(stat.getMinimum()).append(SEPARATOR)
				.append(stat.getMaximum()).append(SEPARATOR).append(stat.getCount());
	}

	private static Statistic statistic(String[] f, int start)
	{
		// All four fields are parsed before the choice, so a bad number in any of them makes the
		// caller return null; a count of 0 gives a fresh Statistic and drops the minimum and
		// maximum that were written.
		int count = Integer.parseInt(f[start + 3]);
		double total = Double.parseDouble(f[start]);
		double min = Double.parseDouble(f[start + 1]);
		double max = Double.parseDouble(f[start + 2]);
		return count == 0 ? new Statistic() : new Statistic(total, min, max, count);
	}

	// the fields of a line of the given form (the name last, so it may hold the separator), or null
	private static String[] fields(String line, String prefix, int count)
	{
		if (line == null)
			return null;
		// The limit stops split after count - 1 separators, so a name holding commas stays whole
		// in the last field, while a line with fewer separators fails the length check; for
		// example, fields("lifecycle,1,a,b", "lifecycle", 3) gives lifecycle, 1 and a,b.
		String[] f = line.split(SEPARATOR, count);
		if (f.length != count || !f[0].equals(prefix))
			return null;
		return f;
	}
}
