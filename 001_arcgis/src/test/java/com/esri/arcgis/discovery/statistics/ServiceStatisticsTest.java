/*
 * Tests the running Statistic and ServiceStatistics: adding, merging and resetting values, folding
 * one service's statistics into another with include, and the four text line forms with their
 * readers. The helpers sample and feed build statistics from a fixed set of events scaled by a
 * base value. Two objects fed the same events can then be compared through toString.
 */
package com.esri.arcgis.discovery.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ServiceStatisticsTest
{
	private static final double EPS = 1e-9;

	// A running statistic
	@Test
	public void statisticAddsMergesAndAverages()
	{
		Statistic empty = new Statistic();
		assertEquals(0, empty.average(), EPS);
		assertEquals(0, empty.getMinimum(), EPS);
		assertEquals(0, empty.getMaximum(), EPS);

		Statistic zeros = new Statistic();
		zeros.addValue(0);
		zeros.addValue(0);
		assertEquals(0, zeros.getMaximum(), 0);

		Statistic negative = new Statistic();
		negative.addValue(-2);
		negative.addValue(-4);
		// The maximum of only negative values is the larger of them, -2, and the minimum is -4;
		// neither comes out as 0.
		assertEquals(-2, negative.getMaximum(), EPS);
		assertEquals(-4, negative.getMinimum(), EPS);

		Statistic s = new Statistic();
		s.addValue(2);
		s.addValue(4);
		// Merging an empty statistic must not add to the count or pull the minimum toward 0, as
		// the minimum of 1 checked below shows.
		s.mergeStatistic(new Statistic());
		assertEquals(2, s.getCount());
		Statistic other = new Statistic();
		other.addValue(1);
		other.addValue(9);
		s.mergeStatistic(other);
		assertEquals(4, s.getCount());
		// The values 2, 4, 1 and 9 give a total of 16, an average of 16 / 4 = 4, a minimum of 1
		// and a maximum of 9.
		assertEquals(16, s.getTotal(), EPS);
		assertEquals(4, s.average(), EPS);
		assertEquals(1, s.getMinimum(), EPS);
		assertEquals(9, s.getMaximum(), EPS);

		s.reset();
		s.addValue(0);
		// After reset, a single 0 is the maximum exactly, so no earlier value remains.
		assertEquals(0, s.getMaximum(), 0);
	}

	// include adds the other's counts and merges its values, as if all events had come to one
	@Test
	public void includeAddsCountsAndMergesValues()
	{
		ServiceStatistics a = sample("s.MapServer", 1);
		ServiceStatistics b = sample("s.MapServer", 10);
		b.serviceDeleted();
		ServiceStatistics all = sample("s.MapServer", 1);
		feed(all, 10);
		all.serviceDeleted();

		// The copy constructor gives a separate object, so include on it leaves a unchanged.
		ServiceStatistics copy = new ServiceStatistics(a);
		copy.include(b);
		// a (base 1) plus b (base 10, deleted) must equal one object fed both sets of events and
		// then deleted: 3 + 3 = 6 requests.
		assertEquals(all.toString(), copy.toString());
		assertEquals(6, copy.getTotalRequests());
		assertEquals(2, copy.getServiceLifecycleEvent());
		// the copy is its own: a is unchanged
		assertEquals(sample("s.MapServer", 1).toString(), a.toString());

		ServiceStatistics none = new ServiceStatistics("s.MapServer");
		// Including a statistic with no events changes nothing.
		copy.include(none);
		assertEquals(all.toString(), copy.toString());
		assertEquals(false, none.hasLifecycleEvent());
	}

	// each from...String reads back its to...String and refuses a line of another form
	@Test
	public void lineFormsReadBackAndRefuseOthers()
	{
		ServiceStatistics st = sample("folder/s.MapServer", 3);
		String[] lines = { st.toUsageString(), st.toInstanceString(), st.toLifecycleString(), st.toString() };
		for (int form = 0; form < 4; form++)
		{
			for (int line = 0; line < 4; line++)
			{
				// Each reader is tried on each line form; only the matching reader may parse the
				// line, and the others must give null.
				ServiceStatistics read = read(form, lines[line]);
				if (form != line)
				{
					assertNull(form + " read " + line, read);
					continue;
				}
				assertNotNull(read);
				assertEquals(st.getServiceName(), read.getServiceName());
				// Writing the parsed object in the same form gives back the exact line.
				assertEquals(lines[line], write(form, read));
			}
		}
		// sample records serviceCreated, so the lifecycle line carries an event that reads back as
		// 1.
		ServiceStatistics lifecycle = ServiceStatistics.fromLifecycleString(st.toLifecycleString());
		assertEquals(true, lifecycle.hasLifecycleEvent());
		assertEquals(1, lifecycle.getServiceLifecycleEvent());
		assertEquals(st.getTotalRequests(), ServiceStatistics.fromUsageString(st.toUsageString()).getTotalRequests());

		// an empty value reads back empty and keeps working
		ServiceStatistics fresh = ServiceStatistics.fromString(new ServiceStatistics("x").toString());
		fresh.addRunningInstances(5);
		ServiceStatistics direct = new ServiceStatistics("x");
		direct.addRunningInstances(5);
		assertEquals(direct.toString(), fresh.toString());
		assertNull(ServiceStatistics.fromString("garbage"));
	}

	private static ServiceStatistics read(int form, String line)
	{
		switch (form)
		{
		case 0:
			return ServiceStatistics.fromUsageString(line);
		case 1:
			return ServiceStatistics.fromInstanceString(line);
		case 2:
			return ServiceStatistics.fromLifecycleString(line);
		default:
			return ServiceStatistics.fromString(line);
		}
	}

	private static String write(int form, ServiceStatistics st)
	{
		switch (form)
		{
		case 0:
			return st.toUsageString();
		case 1:
			return st.toInstanceString();
		case 2:
			return st.toLifecycleString();
		default:
			return st.toString();
		}
	}

	private static ServiceStatistics sample(String name, double base)
	{
		ServiceStatistics st = new ServiceStatistics(name);
		st.serviceCreated();
		feed(st, base);
		return st;
	}

	/**
	 * Each call adds three received requests, so feeding twice gives the 6 that the include test
	 * expects.
	 */
	private static void feed(ServiceStatistics st, double base)
	{
		st.receievedRequest();
		st.receievedRequest();
		st.receievedRequest();
		st.requestSucceeded();
		st.requestFailed();
		st.timedoutWaiting();
		st.timedoutWorking();
		st.addUsageTime(base);
		st.addUsageTime(base * 2);
		st.addWaitTime(base / 2);
		st.addResponseTime(base * 3);
		st.addRunningInstances(base);
	}
}
