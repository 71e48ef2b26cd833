package com.esri.arcgis.discovery.logging.query;

/**
 * A query of log messages.
 */
public class LogQuery {
    /**
     * Defaults of a log query's context.
     */
    public static class LogQueryContextDefault {
    }
}
