package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts files whose classic fully qualified service name has the same second part as the given service name.
 */
class LogQueryServiceNameFilter implements FilenameFilter {

    final String[] serviceNameParts;
    final LogQuery.LogQueryContextDefault contextDefault;

    LogQueryServiceNameFilter(LogQuery.LogQueryContextDefault contextDefault, String[] logQueryContext) {
        this.contextDefault = contextDefault;
        this.serviceNameParts = logQueryContext;
    }

    @Override
    public boolean accept(File dir, String serviceName) {
        final String[] fields = ServiceNameBuilder.splitClassicFQServiceName(serviceName);
        if (serviceNameParts[1].equalsIgnoreCase(fields[1])) {
            return true;
        }
        return false;
    }
}
