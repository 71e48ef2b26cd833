package com.esri.arcgis.discovery.statistics;

/**
 * The kind of lines a StatisticsReader reads.
 */
public enum StatType
{
	USAGE_STAT,
	INSTANCE_STAT
}
