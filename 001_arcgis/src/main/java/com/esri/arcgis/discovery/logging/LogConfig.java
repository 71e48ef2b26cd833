package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.statistics.StatConfig;

import org.json.JSONObject;

import java.io.File;
import java.io.Serializable;

/**
 * Configuration of the log service. A plain data type with getter/setter
 * pairs, so that it can cross an MXBean interface, and serializable, so that
 * it can travel in a config-change notification.
 */
public class LogConfig implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String LOG_LEVEL_KEY = "logLevel";
    private static final String LOG_DIR_KEY = "logDir";
    private static final String MAX_LOG_FILE_SIZE_KEY = "maxLogFileSize";
    private static final String MAX_ERR_REPORT_FILE_COUNT_KEY = "maxErrorReportsCount";
    private static final String MAX_LOG_FILE_AGE_KEY = "maxLogFileAge";
    private static final String USAGE_METERING_ENABLED_KEY = "usageMeteringEnabled";
    private static final String LICENSE_INFO_KEY = "licenseInfo";
    private static final String STAT_CONFIG_KEY = "statisticsConfig";

    private Level logLevel = Level.WARNING;
    private String logDir = null;
    private int maxLogFileSize = 1;
    private int maxErrReportFileCount = 10;
    private int maxLogFileAge = 90;
    private boolean usageMeteringEnabled = false;
    private String licenseInfo = null;
    private StatConfig statConfig = null;

    public LogConfig() {
    }

    public Level getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(Level logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * @return the log folder, ending with a file separator (callers append
     *         names to it)
     */
    public String getLogDir() {
        return logDir;
    }

    public void setLogDir(String logDir) {
        if (logDir != null && !logDir.endsWith("/") && !logDir.endsWith(File.separator)) {
            logDir = logDir + File.separator;
        }
        this.logDir = logDir;
    }

    /**
     * @return the size at which a log file is rolled over, in megabytes
     */
    public int getMaxLogFileSize() {
        return maxLogFileSize;
    }

    public void setMaxLogFileSize(int maxLogFileSize) {
        this.maxLogFileSize = maxLogFileSize;
    }

    public int getMaxErrReportFileCount() {
        return maxErrReportFileCount;
    }

    public void setMaxErrReportFileCount(int maxErrReportFileCount) {
        this.maxErrReportFileCount = maxErrReportFileCount;
    }

    /**
     * @return the age in days after which log files are removed
     */
    public int getMaxLogFileAge() {
        return maxLogFileAge;
    }

    public void setMaxLogFileAge(int maxLogFileAge) {
        this.maxLogFileAge = maxLogFileAge;
    }

    public boolean isUsageMeteringEnabled() {
        return usageMeteringEnabled;
    }

    public void setUsageMeteringEnabled(boolean usageMeteringEnabled) {
        this.usageMeteringEnabled = usageMeteringEnabled;
    }

    /**
     * @return the licence information as a JSON text, or {@code null}
     */
    public String getLicenseInfo() {
        return licenseInfo;
    }

    public void setLicenseInfo(String licenseInfo) {
        this.licenseInfo = licenseInfo;
    }

    public StatConfig getStatConfig() {
        return statConfig;
    }

    public void setStatConfig(StatConfig statConfig) {
        this.statConfig = statConfig;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put(LOG_LEVEL_KEY, logLevel.name());
        json.put(LOG_DIR_KEY, logDir);
        json.put(MAX_LOG_FILE_SIZE_KEY, maxLogFileSize);
        json.put(MAX_ERR_REPORT_FILE_COUNT_KEY, maxErrReportFileCount);
        json.put(MAX_LOG_FILE_AGE_KEY, maxLogFileAge);
        json.put(USAGE_METERING_ENABLED_KEY, usageMeteringEnabled);
        json.put(LICENSE_INFO_KEY, licenseInfo);
        if (statConfig != null) {
            json.put(STAT_CONFIG_KEY, statConfig.toJSON());
        }
        return json;
    }

    /**
     * @param jsonString
     *            a configuration as written by {@link #toJSON()}
     * @return the configuration; keys that are absent keep their defaults
     */
    public static LogConfig fromJSONString(String jsonString) {
        JSONObject json = new JSONObject(jsonString);
        LogConfig config = new LogConfig();
        if (json.has(LOG_LEVEL_KEY)) {
            config.setLogLevel(Level.parse(json.getString(LOG_LEVEL_KEY)));
        }
        config.setLogDir(json.optString(LOG_DIR_KEY, null));
        config.setMaxLogFileSize(json.optInt(MAX_LOG_FILE_SIZE_KEY, config.maxLogFileSize));
        config.setMaxErrReportFileCount(json.optInt(MAX_ERR_REPORT_FILE_COUNT_KEY, config.maxErrReportFileCount));
        config.setMaxLogFileAge(json.optInt(MAX_LOG_FILE_AGE_KEY, config.maxLogFileAge));
        config.setUsageMeteringEnabled(json.optBoolean(USAGE_METERING_ENABLED_KEY, config.usageMeteringEnabled));
        config.setLicenseInfo(json.optString(LICENSE_INFO_KEY, null));
        JSONObject statJson = json.optJSONObject(STAT_CONFIG_KEY);
        if (statJson != null) {
            config.setStatConfig(StatConfig.fromJSONObject(statJson));
        }
        return config;
    }

    /**
     * @param logHomeDir
     *            the log folder
     * @param statsDir
     *            the statistics folder
     * @return a default configuration on these folders
     */
    public static LogConfig defaultLogConfig(String logHomeDir, String statsDir) {
        LogConfig config = new LogConfig();
        config.setLogDir(logHomeDir);
        config.setStatConfig(StatConfig.defaultStatConfig(statsDir));
        return config;
    }
}
