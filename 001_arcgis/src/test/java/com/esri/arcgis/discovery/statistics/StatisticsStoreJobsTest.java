/*
 * Exercises StatisticsStore against a temporary folder, through its writer and its per-machine
 * compactor. The writer puts one interval into files under a single machine folder. The interval's
 * timestamp and every service's instance line go into one file, and lifecycle lines go into
 * another. A usage line appears only for services that had requests, and a lifecycle line only for
 * services with a lifecycle event. The compactor takes that folder's name and deletes only that
 * folder's files older than a number of days.
 */
package com.esri.arcgis.discovery.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StatisticsStoreJobsTest
{
	/**
	 * Milliseconds in one day, used to backdate files relative to now.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// The store's writer writes an interval's usage, instance and lifecycle lines into this machine's files
	@Test
	public void writerWritesIntervalIntoStoreFiles() throws Exception
	{
		File root = tmp.newFolder("stats");
		StatisticsStore store = new StatisticsStore(root.getPath());

		ServiceStatistics busy = new ServiceStatistics("a.MapServer");
		busy.receievedRequest();
		busy.requestSucceeded();
		busy.addUsageTime(0.5);
		busy.addRunningInstances(2);
		busy.serviceCreated();
		ServiceStatistics idle = new ServiceStatistics("b.GPServer");
		idle.addRunningInstances(1);

		// With an empty list nothing is created, not even the machine folder, so the root stays
		// empty.
		store.getWriter().write(1000L, Collections.<ServiceStatistics> emptyList());
		assertEquals(0, root.list().length);

		store.getWriter().write(2000L, Arrays.asList(busy, idle));
		List<File> files = files(root);
		String stats = null;
		String lifecycle = null;
		// The files are not known by name, so each one is read, and the file holding the busy
		// service's usage line, or its lifecycle line, is picked out by its content.
		for (File f : files)
		{
			String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			if (text.contains(busy.toUsageString()))
				stats = text;
			if (text.contains(busy.toLifecycleString()))
				lifecycle = text;
		}
		assertNotNull(stats);
		assertNotNull(lifecycle);
		// The instance lines of both services, including the idle one with no requests, share the
		// file with the interval timestamp 2000.
		assertTrue(stats.contains("2000") && stats.contains(busy.toInstanceString()) && stats.contains(idle.toInstanceString()));
		assertFalse(stats.contains(busy.toLifecycleString()));
		// no requests: no usage line; no lifecycle event: no lifecycle line
		assertFalse(stats.contains(idle.toUsageString()));
		assertFalse(lifecycle.contains(idle.toLifecycleString()));
	}

	// The compactor deletes that machine's files older than the given days and keeps the newer ones
	@Test
	public void compactorDeletesOnlyThatMachinesOldFiles() throws Exception
	{
		File root = tmp.newFolder("stats");
		StatisticsStore store = new StatisticsStore(root.getPath());
		ServiceStatistics st = new ServiceStatistics("a.MapServer");
		st.receievedRequest();
		st.serviceCreated();
		store.getWriter().write(1000L, Arrays.asList(st));
		// The one write created exactly one folder under the root, and its name is the key the
		// compactor is looked up by.
		File[] machines = root.listFiles();
		assertEquals(1, machines.length);
		String machine = machines[0].getName();

		long now = System.currentTimeMillis();
		// Files are backdated 10 and 2 days, plus a 10-day-old file in a sibling folder standing
		// for another machine.
		File old = aged(new File(machines[0], "old"), now - 10 * DAY);
		File recent = aged(new File(machines[0], "recent"), now - 2 * DAY);
		File otherOld = aged(new File(new File(root, "other"), "old"), now - 10 * DAY);
		// Counts the writer's fresh files plus the two backdated ones, so the check after
		// compaction can show that exactly one file went.
		int written = machines[0].list().length;

		// A limit of 0 days deletes nothing, not even the 10-day-old file.
		store.getCompactorFor(machine).deleteOlderThan(0);
		assertTrue(old.exists());

		// With 5 days, only the 10-day-old file goes: the 2-day file, the writer's new files and
		// the other folder's old file all stay.
		store.getCompactorFor(machine).deleteOlderThan(5);
		assertFalse(old.exists());
		assertTrue(recent.exists());
		assertTrue(otherOld.exists());
		assertEquals(written - 1, machines[0].list().length);

		// A machine with no folder must not make the compactor throw.
		store.getCompactorFor("nobody").deleteOlderThan(1);
	}

	/**
	 * Creates the file and any missing parent folders, then sets its modification time, failing
	 * the test if either step does not succeed.
	 */
	private static File aged(File f, long time) throws IOException
	{
		f.getParentFile().mkdirs();
		assertTrue(f.createNewFile());
		assertTrue(f.setLastModified(time));
		return f;
	}

	/**
	 * Lists every regular file below the folder, recursing into subfolders, because the store
	 * nests its files in per-machine folders.
	 */
	private static List<File> files(File dir)
	{
		List<File> out = new ArrayList<File>();
		for (File f : dir.listFiles())
		{
			if (f.isDirectory())
				out.addAll(files(f));
			else
				out.add(f);
		}
		return out;
	}
}
