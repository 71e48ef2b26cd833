package com.esri.arcgis.discovery.statistics;

import java.util.ArrayList;
import java.util.List;

/**
 * The times at which a service was created and deleted.
 */
public class ServiceLifecycleEvents
{
	private List<Long> createdTimes = new ArrayList<Long>();
	private List<Long> deletedTimes = new ArrayList<Long>();

	public void created(long time)
	{
		createdTimes.add(time);
	}

	public void deleted(long time)
	{
		deletedTimes.add(time);
	}
}
