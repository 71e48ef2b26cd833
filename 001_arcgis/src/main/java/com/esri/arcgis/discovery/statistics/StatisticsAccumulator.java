/*
 * Groups log messages by source name into per-service ServiceStatistics, creating each entry when
 * first needed. Each message is dispatched on its code, converted to StatLogCode. The timing codes
 * parse the elapsed text as a double and print it if it cannot be parsed. An unparsable instance
 * count is recorded as 0.
 */
package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.logging.impl.LogMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatisticsAccumulator
{
	private Map<String, ServiceStatistics> statisticsByService = new HashMap<String, ServiceStatistics>();

	public void addEvent(LogMessage message)
	{
		// The lookup runs before the switch, so even a message whose code falls to the default
		// case creates an entry for its source.
		ServiceStatistics stats = lookupStatistic(message.getSource());
		try
		{
			switch (StatLogCode.fromCode((int) message.getCode()))
			{
			case REQUEST_RECEIVED:
				stats.receievedRequest();
				break;
			case SUCCESS:
				stats.requestSucceeded();
				break;
			case FAILED:
				stats.requestFailed();
				break;
			case WAIT_TIMEDOUT:
				stats.timedoutWaiting();
				break;
			case USAGE_TIMEDOUT:
				stats.timedoutWorking();
				break;

			case USAGE_TIME:
				try
				{
					stats.addUsageTime(Double.valueOf(message.getElapsed()));
				}
				catch (NumberFormatException e)
				{
					System.out.println(message.getElapsed());
				}
				break;
			case WAIT_TIME:
				try
				{
					stats.addWaitTime(Double.valueOf(message.getElapsed()));
				}
				catch (NumberFormatException e)
				{
					System.out.println(message.getElapsed());
				}
				break;
			case RESPONSE_TIME:
				try
				{
					stats.addResponseTime(Double.valueOf(message.getElapsed()));
				}
				catch (NumberFormatException e)
				{
					System.out.println(message.getElapsed());
				}
				break;
			case INSTANCES_RUNNING:
				try
				{
					stats.addRunningInstances(Double.valueOf(message.getElapsed()));
				}
				catch (NumberFormatException e)
				{
					// An unparsable count still adds a sample, valued 0.
					stats.addRunningInstances(0.0);
				}
				break;
			case SERVICE_CREATED:
				stats.serviceCreated();
				break;
			case SERVICE_DELETED:
				stats.serviceDeleted();
				break;
			default:
				break;
			}
		}
		catch (NumberFormatException e)
		{
			throw e;
		}
	}

	public void resetStatistics()
	{
		statisticsByService.clear();
	}

	public List<ServiceStatistics> getStatistics()
	{
		// The list is a copy, so later additions to or clearing of the map leave it unchanged,
		// though its elements are the live objects.
		return new ArrayList<ServiceStatistics>(statisticsByService.values());
	}

	/**
	 * A name seen for the first time gets a new, empty entry, which is stored and returned.
	 */
	public ServiceStatistics lookupStatistic(String serviceName)
	{
		ServiceStatistics stats = statisticsByService.get(serviceName);
		if (stats == null)
		{
			stats = new ServiceStatistics(serviceName);
			statisticsByService.put(serviceName, stats);
		}
		return stats;
	}

    /**
     * The given object is merged into the entry with the same service name, not stored itself, so
     * adding two objects with one name yields a single combined entry.
     */
    public void addStats(ServiceStatistics stats) 
    {
        ServiceStatistics wrapper= lookupStatistic(stats.getServiceName());
        wrapper.include(stats);
    }
}
