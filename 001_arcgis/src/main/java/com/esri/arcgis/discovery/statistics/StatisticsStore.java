package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.portal.util.IPUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Statistics files under a folder: one sub-folder a machine, one statistics and one lifecycle file a day.
 */
public class StatisticsStore
{
	private static final String STATS_PREFIX = "stats-";
	private static final String LIFECYCLE_PREFIX = "lifecycle-";
	private static final String DAY_PATTERN = "yyyy-MM-dd";

	private String path;

	public StatisticsStore(String path)
	{
		this.path = path;
	}

	public String getPath()
	{
		return path;
	}

	/** The writer of today's files of this machine. */
	public StatisticsWriter getWriter()
	{
		String machineName;
		try
		{
			machineName = IPUtil.getFQLocalHost();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		File dir = new File(path, machineName);
		String day = new SimpleDateFormat(DAY_PATTERN).format(new Date());
		return new StatisticsWriter(new File(dir, STATS_PREFIX + day).getPath(), new File(dir, LIFECYCLE_PREFIX + day).getPath());
	}

	/** A compactor over all files of the given machine. */
	public StatCompactor getCompactorFor(String machineName)
	{
		List<StatisticsReader> readers = new ArrayList<StatisticsReader>();
		File[] files = new File(path, machineName).listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				if (file.isFile())
					readers.add(new StatisticsReader(file.getPath(), machineName, null, null));
			}
		}
		return new StatCompactor(readers);
	}
}
