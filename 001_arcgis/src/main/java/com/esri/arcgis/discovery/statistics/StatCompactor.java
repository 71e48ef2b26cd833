/*
 * Deletes the statistics file of each supplied reader whose age in days has reached a given limit.
 */
package com.esri.arcgis.discovery.statistics;

import java.util.List;

public class StatCompactor
{
  public StatCompactor(List<StatisticsReader> readers)
  {
    this.readers = readers;
  }
  
  public void deleteOlderThan(int days)
  {
    // A zero or negative limit deletes nothing.
    if (days <= 0)
      return;
    for (StatisticsReader reader : readers)
    {
      if (reader.getAgeInDays() >= days)
        reader.deleteStatsFile();
    }
  }

  private List<StatisticsReader> readers;
}
