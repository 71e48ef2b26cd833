package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.statistics.ServiceStatistics;

import java.util.List;

/**
 * MBean interface for controlling the LogService
 */
public interface LogServiceMXBean {
    void configure(LogConfig logConfig);

    /**
     * Returns the current server log configurations.
     * 
     * @return A log configurations.
     */
    LogConfig getConfiguration();

    /**
     * @param msg
     *            LogMessage
     * @return {@link Level}
     */
    Level log(LogMessage msg);

    /**
     * @return the startup time
     */
    long getStartupTime();

    void stop();

    void resetCurrentLog() throws Exception;

    void addStatistics(List<ServiceStatistics> list);

}
