/*
 * Runs a JMX-managed logging and statistics service: log messages pass a level filter and are
 * written through a named java.util.logging Logger to size-rotated files under the configured log
 * directory, in a subdirectory per machine. The configuration is JSON kept in a locked file.
 * loadConfig reads it, or writes a default when it is absent, then opens the log file, applies the
 * statistics settings and rewrites a diagnostics file. configure saves a new configuration, either
 * reloads everything or swaps the in-memory copy, and broadcasts the change. Reported statistics
 * build up in an accumulator until timer tasks flush them into a StatisticsStore at interval
 * boundaries, while a daily task compacts old history. Static helpers give clients an MXBean proxy
 * over one shared JMX connector.
 */
package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.Version;
import org.json.JSONObject;
import com.esri.arcgis.discovery.lock.filesystem.LockUtil;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.statistics.IntervalTracker;
import com.esri.arcgis.discovery.statistics.ServiceStatistics;
import com.esri.arcgis.discovery.statistics.StatConfig;
import com.esri.arcgis.discovery.statistics.StatisticsAccumulator;
import com.esri.arcgis.discovery.statistics.StatisticsStore;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.portal.util.IPUtil;
import com.esri.arcgis.discovery.util.JMXServerController;
import com.esri.arcgis.discovery.util.ProcessUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.management.AttributeChangeNotification;
import javax.management.JMX;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

/**
 * Extends NotificationBroadcasterSupport so that configuration changes and shutdown can be pushed
 * to registered JMX listeners.
 */
public class LogService extends NotificationBroadcasterSupport implements LogServiceMXBean {
  public static final String NOTIFY_STOP = "";

  /**
   * Converts the configured maximum log file size from megabytes to the byte limit that
   * FileHandler expects; for example, 5 MB becomes 5 * 1048576 = 5242880 bytes.
   */
  private static final int    BYTES_PER_MEGABYTE = 1024*1024;
  private static final String FIRST_TEXT;
  private static final String SECOND_TEXT;
  private static final String THIRD_TEXT;

  /**
   * Used as a subdirectory name under the log directory and stamped onto every message that is
   * written. When the constructor passes null, loadConfig fills it with the local fully qualified
   * host name.
   */
  private String      machineName             = null;
  private LogConfig   config                  = null;
  private Logger      logger                  = null;
  /**
   * Stays -1 until the first loadConfig, which sets it together with logTimestamp, so the
   * diagnostics file always reports the startup of this instance.
   */
  private long        startupTime             = -1;
  /**
   * Set once, on the first loadConfig. Every later reload and resetCurrentLog reuses it, so the
   * log file name does not change for the lifetime of this service.
   */
  private String      logTimestamp            = null;
  private String      diagnosticsFilePath     = null;
  /**
   * Increases by one for each notification sent, from both configure and stop.
   */
  private int         notificationSequence    = 0;

  /**
   * Static, so every instance and the static client helpers share one connector. stop clears it,
   * and the next connectToJmx then obtains a new one.
   */
  private static JMXConnector jmxConnector = null;

  //statistics related items.
  private boolean            statsEnabled        = false;
  /**
   * Supplies the next interval boundary. That boundary sets when a flush task runs and is the
   * timestamp under which each batch of statistics is written.
   */
  private IntervalTracker    intervalTracker     = new IntervalTracker();
  /**
   * Created lazily by applyStatConfig and replaced when the statistics directory changes.
   * flushStatistics does nothing while it is still null.
   */
  private StatisticsStore    statisticsStore     = null;
  /**
   * Each timer is replaced, and the old one cancelled, whenever statistics are reconfigured. stop
   * cancels both timers.
   */
  private Timer              statsFlushTimer     = null;
  private Timer              historyTimer        = null;
  /**
   * Gathers statistics between flushes. flushStatistics empties it after each write.
   */
  private StatisticsAccumulator statisticsAccumulator = new StatisticsAccumulator();

  private String configFilePath = null;

  private String defaultLogHomeDir = null;
  private String defaultStatsDir = null;

  /**
   * Read by position throughout the class, so the order of entries must match every messages[n]
   * used below.
   */
  private static final String[] messages;

  //string constants:
  static {
    // Decoded once, when the class is initialised, before any instance or static helper can read
    // them.
    FIRST_TEXT = decode("");
    THIRD_TEXT = decode("");
    SECOND_TEXT = decode("");
    messages = new String[] {
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };
    jmxConnector = null;
  }

  // reverses the XOR applied to the string constants
  private static String decode(final String encoded) {
    // The key applied to each character cycles with a period of five, chosen by the character's
    // index modulo 5.
    final char[] curr = encoded.toCharArray();
    char key;
    for (int j1 = 0, k = curr.length; j1 < k; j1 ++) {
      switch (j1%5) {
        case 0: key = 13; break;
        case 1: key = 79; break;
        case 2: key = 40; break;
        case 3: key = 122; break;
        default: key = 31; break;
      }
      curr[j1] ^= key;
    }
    // Interning makes equal decoded constants share a single String instance.
    return (new String(curr)).intern();
  }

  public LogService(final String logConfigFilePath, final String defaultLogHomeDir, final String defaultStatsDir, final String machineName) {
    // Giving the broadcaster a cached thread pool means listeners are called asynchronously and do
    // not run on the thread that calls configure or stop.
    super(Executors.newCachedThreadPool());
    int flag = LogMessage.controlFlag;
    // Only the configuration path and the default log home are required. machineName may be null,
    // and loadConfig then resolves it; defaultStatsDir is passed on to
    // StatConfig.defaultStatConfig.
    Args.checkForNull(messages[0], logConfigFilePath);
    Args.checkForNull(messages[1], defaultLogHomeDir);
    this.configFilePath = logConfigFilePath;
    this.defaultLogHomeDir = defaultLogHomeDir;
    this.defaultStatsDir = defaultStatsDir;
    this.machineName = machineName;
    // All setup happens here. A failure comes back as a RuntimeException, so the constructor fails
    // rather than leaving the service half configured.
    loadConfig();
  }

  /**
   * @param newConfig The new configuration to apply to this log service.
   * The changes are saved to the configuration file and applied to this service.
   */
  @Override
  public void configure(final LogConfig newConfig) {
    final int flag = LogMessage.controlFlag;
    final LogConfig oldConfig = this.config;
    try {
      // The new configuration is written to the file, indented by 2, before anything else happens.
      // If that write fails, the exception leaves this.config unchanged.
      LockUtil.lockAndWriteFile(newConfig.toJSON().toString(2), configFilePath);
      // A full reload happens if the log directory, maximum file size, maximum error-report count
      // or statistics settings differ, or if the stored machine name no longer matches the current
      // host name. These settings shape file paths, handlers and timers, which a plain field swap
      // cannot change.
      final boolean reload = !oldConfig.getLogDir().equalsIgnoreCase(newConfig.getLogDir())
        || oldConfig.getMaxLogFileSize() != newConfig.getMaxLogFileSize()
        || oldConfig.getMaxErrReportFileCount() != newConfig.getMaxErrReportFileCount()
        || !this.machineName.equalsIgnoreCase(IPUtil.getFQLocalHost())
        || statConfigChanged(newConfig, oldConfig);
      if (reload) {
        //if the log directory, the max log file size, the max err report count, the host or the stat config changed, then reload entire config:
        loadConfig();
      }
      if (!reload || flag != 0) {
        // When no reload is needed, newConfig replaces the current configuration only if the log
        // level, maximum file age or usage-metering flag differs. A level change is also applied
        // to the logger at once, so the filtering in log takes effect immediately.
        if (oldConfig.getLogLevel() != newConfig.getLogLevel()) {
          //if just the log level changed, then just set logger level:
          logger.setLevel(toJavaLevel(newConfig.getLogLevel()));
          this.config = newConfig;
        }
        else if (oldConfig.getMaxLogFileAge() != newConfig.getMaxLogFileAge()
          || oldConfig.isUsageMeteringEnabled() != newConfig.isUsageMeteringEnabled()) {
          this.config = newConfig;
        } //else no interesting aspects of the configuration changed.
      }
      // The diagnostics file is rewritten when license information appears for the first time.
      if (oldConfig.getLicenseInfo() == null && newConfig != null && newConfig.getLicenseInfo() != null) {
        writeDiagnostics();
      }
      // The notification carries the old configuration and the one now in effect.
      sendNotification(new AttributeChangeNotification(this, notificationSequence ++, System.currentTimeMillis(), messages[4], messages[5], messages[6], oldConfig, config));
    }
    catch (final Exception e) {
      // Any failure, including a failure to lock or write the file, reaches the caller as an
      // unchecked RuntimeException.
      throw new RuntimeException(e);
    }
  }

  /**
   * A null new statistics configuration counts as unchanged. An old null followed by a new
   * non-null value counts as changed, and otherwise equals decides. For example, null then a
   * configuration gives true, and two equal configurations give false.
   */
  private boolean statConfigChanged(final LogConfig newConfig, final LogConfig oldConfig) {
    if (newConfig.getStatConfig() == null) {
      return false;
    }
    StatConfig oldStatConfig = oldConfig.getStatConfig();
    return oldStatConfig == null || !newConfig.getStatConfig().equals(oldStatConfig);
  }

  /**
   * @return The current configuration settings for this service.
   */
  @Override
  public LogConfig getConfiguration() {
    return this.config;
  }

  /**
   * @return The startup time of this service in milliseconds.
   */
  @Override
  public long getStartupTime() {
    return this.startupTime;
  }

  /**
   * @param message  The log message to write.
   * @return         The currently configured log level.
   */
  @Override
  public Level log(final LogMessage message) {
    // The message's level is mapped to a java.util.logging level and checked against the logger,
    // so filtered messages cost no formatting. Only messages that pass are stamped with the
    // machine name, which changes the caller's object. The configured level is returned whether or
    // not the message was written.
    final java.util.logging.Level level = toJavaLevel(message.getLevel());
    if ( logger.isLoggable(level) ) {
      message.setMachine(this.machineName);
      logger.log(new LogRecord(level, message.toString()));
    }
    return config.getLogLevel();
  }

  /**
   * Stops this log service: sends a stop notification, cancels the statistics flush and history
   * compaction timers and closes the log handlers.
   */
  @Override
  public void stop() {
    // The timers are cancelled first, so no flush or compaction is scheduled after the handlers
    // close. Timer.cancel does not interrupt a task that is already running.
    if (statsFlushTimer != null) statsFlushTimer.cancel();
    if (historyTimer != null) historyTimer.cancel();
    Object trigger = null;
    // If the object name cannot be built, the service itself becomes the notification source, so
    // the stop notice is still sent.
    try { trigger = logServiceObjectName(); } catch (final MalformedObjectNameException e) { trigger = this; }
    sendNotification(new Notification(messages[41], trigger, notificationSequence ++));
    closeHandlers();
    // Clearing the shared connector makes later client lookups reconnect instead of reusing a
    // connection to a stopped service.
    jmxConnector = null;
  }

  /**
   * Closes the current log handlers, deletes the current log files and opens a new log file.
   * @throws Exception
   */
  @Override
  public void resetCurrentLog() throws Exception {
    // openLogFile is called with false, so files matching the current name are deleted and a fresh
    // file is opened without appending. The file name stays the same because logTimestamp is
    // reused.
    closeHandlers();
    final String newLogFilePath = buildLogFilePath(this.logTimestamp);
    openLogFile(newLogFilePath, false);
  }

  /**
   * @return Notifications emitted by this service.
   */
  @Override
  public MBeanNotificationInfo[] getNotificationInfo() {
    // One notification type is advertised, described as an AttributeChangeNotification.
    String[] notifTypes = new String[] {
        messages[39]
    };
    final String name = AttributeChangeNotification.class.getName();
    final String description = messages[40];
    final MBeanNotificationInfo info = new MBeanNotificationInfo(notifTypes, name, description);
    return new MBeanNotificationInfo[] {info};
  }

  /**
   * @param statistics  The given list of statistics to be processed.
   */
  @Override
  public synchronized void addStatistics(final List<ServiceStatistics> statistics) {
    // Synchronized on this, like flushStatistics, so a batch of statistics cannot be split between
    // two flushed intervals.
    final int flag = LogMessage.controlFlag;
    for(ServiceStatistics sStats : statistics){
      addStats(sStats);
      if (flag != 0) {
        break;
      }
    }
  }

  /**
   * @param sStats  The ServiceStatistics object to be processed.
   */
  public void addStats(final ServiceStatistics sStats) {
    statisticsAccumulator.addStats(sStats);
  }

  /**
   * @param discoveryRegistryHome The directory used to locate the JMX connector.
   * @return An MBean proxy for the LogServiceMXBean, or null if the service cannot be reached.
   */
  public static LogServiceMXBean getLogServiceMXBean(final String discoveryRegistryHome) {
    // Same lookup with no listener registered.
    return getLogServiceMXBean((NotificationListener)null, discoveryRegistryHome);
  }

  /**
   * @param notificationListener The listener to register, or null.
   * @param discoveryRegistryHome The directory used to locate the JMX connector.
   * @return An MBean proxy for the LogServiceMXBean, or null if the service cannot be reached.
   */
  public static LogServiceMXBean getLogServiceMXBean(final NotificationListener notificationListener, final String discoveryRegistryHome) {
    try {
      // A listener is registered twice: for notifications from the MBean, and for connection
      // notifications from the shared connector. Creating a proxy does not contact the server, so
      // the getStartupTime call is the first remote call; any failure along the way returns null.
      final javax.management.MBeanServerConnection connection = connectToJmx(discoveryRegistryHome);
      final ObjectName objectName = logServiceObjectName();
      final LogServiceMXBean mxBean = JMX.newMXBeanProxy(connection, objectName, LogServiceMXBean.class);
      try {
        if (notificationListener != null) {
          connection.addNotificationListener(objectName, notificationListener, null, null);
          jmxConnector.addConnectionNotificationListener(notificationListener, null, null);
        }
      } catch(final Exception broken) {
        throw broken;
      }
      mxBean.getStartupTime(); //ping the server to see if it is up.
      return mxBean;
    }
    catch (final Exception serverNotUpOrNotAccessable) {
      return null;
    }
  }

  /**
   * Removes the given notification listener from the log service.
   * @param notificationListener The listener to remove.
   * @param discoveryRegistryHome The directory used to locate the JMX connector.
   */
  public static void removeLogServiceListener(final NotificationListener notificationListener, final String discoveryRegistryHome) {
    // Failures are swallowed, so removing a listener from a server that is unreachable has no
    // effect.
    try {
      final javax.management.MBeanServerConnection connection = connectToJmx(discoveryRegistryHome);
      final ObjectName objectName = logServiceObjectName();
      connection.removeNotificationListener(objectName, notificationListener);
    }
    catch (final Exception serverNotUpOrNotAccessable) {
    }
  }

  /**
   * The client helpers and stop build this name the same way, from the class name plus a fixed
   * suffix.
   */
  private static ObjectName logServiceObjectName() throws MalformedObjectNameException {
    return new ObjectName(LogService.class.getName() + messages[32]);
  }

  /**
   * The static connector is reused once created. If getting a connection fails with IOException,
   * for example because the connection has gone stale, one new connector is obtained and tried
   * once more. A second failure, or a null connector at that point, propagates to the caller.
   */
  private static MBeanServerConnection connectToJmx(final String discoveryRegistryHome) throws Exception {
    if (jmxConnector == null) {
      jmxConnector = JMXServerController.getJMXConnector(discoveryRegistryHome);
    }
    if (jmxConnector == null) {
      throw new Exception(CommonLogCode.JMX_CONNECTION_FAILED.message());
    }
    try {
      return jmxConnector.getMBeanServerConnection();
    } catch (final IOException e) {
      jmxConnector = JMXServerController.getJMXConnector(discoveryRegistryHome);
      return jmxConnector.getMBeanServerConnection();
    }
  }

  // close all handlers
  private void closeHandlers() {
    final int flag = LogMessage.controlFlag;
    // getHandlers returns an array, so removing handlers while looping over it is allowed. Each
    // handler is closed after removal so its file is released.
    Handler[] handlers = logger.getHandlers();
    for (Handler handler : handlers) {
      logger.removeHandler(handler);
      handler.close();
      if (flag != 0) {
        break;
      }
    }
  }

  /**
   * VERBOSE maps to FINER and DEBUG to FINEST. Any value not listed falls back to WARNING, and a
   * null level throws NullPointerException at the switch.
   */
  private java.util.logging.Level toJavaLevel(final Level level) {
    switch (level) {
      case SEVERE:
        return java.util.logging.Level.SEVERE;
      case WARNING:
        return java.util.logging.Level.WARNING;
      case INFO:
        return java.util.logging.Level.INFO;
      case FINE:
        return java.util.logging.Level.FINE;
      case VERBOSE:
        return java.util.logging.Level.FINER;
      case DEBUG:
        return java.util.logging.Level.FINEST;
      case OFF:
        return java.util.logging.Level.OFF;
    }
    return java.util.logging.Level.WARNING;
  }

  /**
   * Parses the configuration file and configures this log service based on the content in the file.
   */
  private synchronized void loadConfig() {
    try {
      // The machine name is resolved here, before buildLogFilePath and writeDiagnostics use it.
      if (this.machineName == null) {
        this.machineName = IPUtil.getFQLocalHost();
      }
      //read the log config file:
      final String jsonString = LockUtil.lockAndReadFileAsString(this.configFilePath);
      if (jsonString != null) {
        this.config = LogConfig.fromJSONString(jsonString);
      }
      // When the file is missing, a default configuration pointing at the default log home is
      // created and written back, so the next load finds a file.
      if (jsonString == null || LogMessage.controlFlag != 0) {
        this.config = new LogConfig();
        this.config.setLogDir(this.defaultLogHomeDir);
        LockUtil.lockAndWriteFile(this.config.toJSON().toString(2), this.configFilePath);
      }

      // Logger.getLogger returns the same named logger on every reload. Its old handlers must be
      // closed before a new one is added, or records would be written to two files.
      this.logger = Logger.getLogger(messages[3]);
      closeHandlers();
      // Records are kept out of parent handlers, such as the root console handler.
      logger.setUseParentHandlers(false);

      // Startup time and file timestamp are fixed on the first load only, so reloads keep
      // appending to the same file.
      if (this.logTimestamp == null) {
        this.startupTime = System.currentTimeMillis();
        this.logTimestamp = (new SimpleDateFormat(messages[2])).format(new Date());
      }
      final String newLogFilePath = buildLogFilePath(this.logTimestamp);
      java.util.logging.Level javaLogLevel = toJavaLevel(config.getLogLevel());
      logger.setLevel(javaLogLevel);

      // Opened in append mode, so a reload continues the existing file instead of truncating it.
      openLogFile(newLogFilePath, true);
      applyStatConfig(this.config.getStatConfig());

      // Runs on every load, so the diagnostics file always reflects the configuration now in
      // effect.
      writeDiagnostics();
    }
    catch (final Exception e) {
      throw new RuntimeException(e);
    }
  }

  private void applyStatConfig(StatConfig statConfig) throws Exception {
    // Without a statistics configuration, defaults built on the default statistics directory are
    // used, so timers are still set up.
    if (statConfig == null) {
      statConfig = StatConfig.defaultStatConfig(this.defaultStatsDir);
    }
    this.statsEnabled = statConfig.getStatsEnabled();
    // The sampling interval is read as minutes.
    this.intervalTracker.setInterval(statConfig.getSamplingInterval(), TimeUnit.MINUTES);

    if (this.statisticsStore == null) {
      //next let's create the statistics store to hold statistics:
      this.statisticsStore = new StatisticsStore(statConfig.getStatisticsDir() + File.separator + messages[33]);
    }
    // When the configured directory no longer matches the current store's path, accumulated
    // statistics are flushed into the old store first, so nothing gathered under the old settings
    // is lost.
    if (statConfig.getStatisticsDir() != null && !(statConfig.getStatisticsDir()+File.separator+messages[36]).equals(statisticsStore.getPath())) {
      //flush pending statistics before switching to the new store.
      flushStatistics();
      this.statisticsStore = new StatisticsStore(statConfig.getStatisticsDir()+File.separator+messages[35]);
    }
    LogMessage logMessage = new LogMessage();
    logMessage.setMessage(messages[34]); logMessage.setLevel(Level.DEBUG); logMessage.setCode(9999); log(logMessage);

    // The flush timer is always rescheduled, even when statistics are disabled. Only compaction
    // depends on statsEnabled.
    scheduleStatsFlush();

    if (statsEnabled) {
      scheduleHistoryCompaction(statConfig);
    }
  }

  //this forces the given accumulated statistics to be converted into a real interval, which is written to the store :
  public synchronized void flushStatistics() {
    // Each flush writes the accumulated statistics under the tracker's next interval time, then
    // resets the accumulator. The writer receives its own ArrayList rather than the accumulator's
    // collection.
    if (statisticsStore == null) return;
    statisticsStore.getWriter().write(intervalTracker.getNextIntervalTime(), new ArrayList<ServiceStatistics>(statisticsAccumulator.getStatistics()));
    statisticsAccumulator.resetStatistics();
  }

  private void scheduleHistoryCompaction(final StatConfig statConfig) {
    // Any earlier compaction timer is cancelled first, so reconfiguration never leaves two
    // compaction chains running.
    if (historyTimer != null) {
      historyTimer.cancel();
      historyTimer = null;
    }
    // A positive maximum history schedules the first compaction two minutes from now; later runs
    // are daily. For example, maxHistory 30 at 14:00 runs first at 14:02, then at 00:05 on the
    // following day. Zero or a negative value only logs a debug message.
    if (statConfig.getMaxHistory() > 0) {
      LogMessage logMessage = new LogMessage();
      logMessage.setMessage(messages[44]+statConfig.getMaxHistory()+messages[45]); logMessage.setLevel(Level.DEBUG); logMessage.setCode(9999); log(logMessage);
      historyTimer = new Timer(messages[46]);
      final Calendar calendar = Calendar.getInstance();
      calendar.add(Calendar.MINUTE, 2);
      historyTimer.schedule(new CompactionTask(statConfig.getMaxHistory()), calendar.getTime());
      if (LogMessage.controlFlag == 0) {
        return;
      }
    }
    LogMessage logMessage = new LogMessage();
    logMessage.setMessage(messages[47]); logMessage.setLevel(Level.DEBUG); logMessage.setCode(9999); log(logMessage);
  }

  /**
   * A non-static inner class, because each run uses the outer store, timer and log method. Every
   * run deletes this host's history older than maxHistory, then schedules a new instance for the
   * next day on historyTimer.
   */
  private class CompactionTask extends TimerTask {
    private static final String[] messages;

    static {
      messages = new String[] { decode(""), decode(""), decode("") };
    }

    // reverses the XOR applied to the string constants
    private static String decode(final String encoded) {
      final char[] curr = encoded.toCharArray();
      char key;
      for (int j1 = 0, k = curr.length; j1 < k; j1 ++) {
        switch (j1%5) {
          case 0: key = 63; break;
          case 1: key = 15; break;
          case 2: key = 109; break;
          case 3: key = 106; break;
          default: key = 39; break;
        }
        curr[j1] ^= key;
      }
      return (new String(curr)).intern();
    }

    /**
     * Passed unchanged to each rescheduled instance.
     */
    private int maxHistory = 0;

    public CompactionTask(final int maxHistory) {
      this.maxHistory = maxHistory;
    }

    @Override
    public void run() {
      try {
        LogMessage logMessage = new LogMessage();
        logMessage.setMessage(messages[2]); logMessage.setLevel(Level.DEBUG); logMessage.setCode(9999); log(logMessage);
        // A failed compaction is logged at DEBUG and does not stop the rescheduling that follows.
        statisticsStore.getCompactorFor(IPUtil.getFQLocalHost()).deleteOlderThan(maxHistory);
      }
      catch (Exception e) {
        LogMessage logMessage = new LogMessage();
        logMessage.setMessage(messages[0]+e.getMessage()); logMessage.setLevel(Level.DEBUG); logMessage.setCode(9999); log(logMessage);
      }
      //reschedule:
      final Calendar calendar = nextRunTime();
      LogMessage logMessage = new LogMessage();
      logMessage.setMessage(messages[1]+(new SimpleDateFormat()).format(calendar.getTime())); logMessage.setLevel(Level.DEBUG); logMessage.setCode(9999); log(logMessage);
      // If historyTimer has been cancelled, Timer.schedule throws IllegalStateException and the
      // chain of runs ends.
      historyTimer.schedule(new CompactionTask(maxHistory), calendar.getTime());
    }

    /**
     * Setting the hour to 0 and the minute to 5, then adding one day, gives tomorrow at 00:05.
     * Seconds and milliseconds are kept from now, so a run at 14:37:12 schedules 00:05:12 the next
     * day.
     */
    private Calendar nextRunTime() {
      final Calendar calendar = Calendar.getInstance();
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 5); //compact at 5 minutes past midnight
      calendar.add(Calendar.DATE, 1); //do this tomorrow.
      return calendar;
    }
  }

  /**
   * Each run waits for the interval boundary, flushes, advances the tracker by one interval and
   * schedules a new FlushTask at the next boundary. Together these form a self-renewing chain on
   * statsFlushTimer.
   */
  private class FlushTask extends TimerTask {
    private static final String[] messages;

    static {
      messages = new String[] { decode(""), decode(""), decode("") };
    }

    // reverses the XOR applied to the string constants
    private static String decode(final String encoded) {
      final char[] curr = encoded.toCharArray();
      char key;
      for (int j1 = 0, k = curr.length; j1 < k; j1 ++) {
        switch (j1%5) {
          case 0: key = 122; break;
          case 1: key = 8; break;
          case 2: key = 107; break;
          case 3: key = 22; break;
          default: key = 11; break;
        }
        curr[j1] ^= key;
      }
      return (new String(curr)).intern();
    }

    @Override
    public void run() {
      final int flag = LogMessage.controlFlag;
      try {
        //wait until the next interval time has been reached:
        while (System.currentTimeMillis() < intervalTracker.getNextIntervalTime()) {
          Thread.sleep(10);
          if (flag != 0) {
            break;
          }
        }
        //log the statistics:
        flushStatistics();
      }
      catch (Exception e) {
        LogMessage logMessage = new LogMessage();
        logMessage.setMessage(messages[2]+e.getMessage()); logMessage.setLevel(Level.DEBUG); logMessage.setCode(9999); log(logMessage);
      }
      // Advanced even when the flush failed, so one bad flush does not stall later intervals.
      intervalTracker.advanceIntervalTime();
      //reschedule
      try {
        LogMessage logMessage = new LogMessage();
        logMessage.setMessage(messages[0]+intervalTracker.getNextIntervalTime()); logMessage.setLevel(Level.DEBUG); logMessage.setCode(9999); log(logMessage);
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(intervalTracker.getNextIntervalTime());
        // If the timer has been cancelled, schedule throws. The error is logged at DEBUG, and the
        // chain of flushes stops there.
        statsFlushTimer.schedule(new FlushTask(), calendar.getTime());
      }
      catch (Exception e) {
        LogMessage logMessage = new LogMessage();
        logMessage.setMessage(messages[1]+e.getMessage()); logMessage.setLevel(Level.DEBUG); logMessage.setCode(9999); log(logMessage);
      }
    }
  }

  /**
   * Cancels any existing flush chain and starts a new one on a fresh named timer at the tracker's
   * next boundary. If that time has already passed, Timer runs the task right away.
   */
  private void scheduleStatsFlush() {
    if (statsFlushTimer != null) {
      statsFlushTimer.cancel();
      statsFlushTimer = null;
    }
    final Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(intervalTracker.getNextIntervalTime());
    LogMessage logMessage = new LogMessage();
    logMessage.setMessage(messages[7]+intervalTracker.getNextIntervalTime()); logMessage.setLevel(Level.DEBUG); logMessage.setCode(9999); log(logMessage);
    statsFlushTimer = new Timer(messages[8]);
    statsFlushTimer.schedule(new FlushTask(), calendar.getTime());
  }

  private String buildLogFilePath(final String timestamp) {
    //create the dir, if need be:
    final String logPathPrefix;
    // The log directory and machine name are joined with no separator, so the directory is
    // expected to end with one. For example, "/logs/" and "host1" give "/logs/host1/" followed by
    // the subdirectory.
    logPathPrefix = config.getLogDir() + this.machineName + File.separator + messages[43];
    // The result of mkdirs is ignored. If the directories cannot be created, FileHandler fails
    // when it opens the file.
    new File(logPathPrefix).mkdirs();
    // The file name is formatted from a pattern with the fixed timestamp, the process ID and 0.
    final String msg = String.format(messages[42], timestamp, ProcessUtil.getProcessID(), 0);
    return  logPathPrefix+File.separator+ msg;
  }

  /**
   * @param logFilePath  The full path to the log file to be opened.
   * @param deleteOldLogsForThisProcess If false, the existing log files matching this path are deleted first;
   * if true, the log file is opened in append mode.
   * @throws IOException
   * @throws UnsupportedEncodingException
   */
  private void openLogFile(final String logFilePath, final boolean deleteOldLogsForThisProcess) throws IOException, UnsupportedEncodingException {
    final int flag = LogMessage.controlFlag;
    if (!deleteOldLogsForThisProcess) {
      //first delete the old log files for this process:
      int index = logFilePath.lastIndexOf(File.separator);
      // The search pattern comes from the file name with a marker text removed, and each file in
      // the log directory that matches it is deleted.
      for (File file : FileUtil.findFiles(new File(logFilePath.substring(0, index)), logFilePath.substring(index+1).replace(messages[37], ""))) {
        if (file.exists()) file.delete();
        if (flag != 0) {
          break;
        }
      }
    }
    //next let's open the new log file:
    final FileHandler fileHandler = new FileHandler(logFilePath, config.getMaxLogFileSize()*BYTES_PER_MEGABYTE, 1000, deleteOldLogsForThisProcess); //append mode when true.
    fileHandler.setFormatter(new AGSFormatter());
    fileHandler.setEncoding(messages[38]);
    logger.addHandler(fileHandler);
  }

  private void writeDiagnostics() {
    FileWriter dFileWriter = null;
    try {
      // The path is recomputed on each call, so a changed log directory or machine name takes
      // effect on the next rewrite.
      diagnosticsFilePath = config.getLogDir() + this.machineName + File.separator + messages[23];
      final File dFile = new File(diagnosticsFilePath);
      // Deleted and recreated, so the file contains only the current snapshot.
      if (dFile.exists())  dFile.delete();
      dFileWriter = new FileWriter(dFile);
      dFileWriter.write(messages[29]);
      dFileWriter.write(messages[18]+(new java.util.Date(startupTime)).toString()+"\n");
      dFileWriter.write(String.format(messages[15], messages[25], Version.BUILD));
      // Reports three JVM system properties, together with the processor count and maximum heap
      // size written below.
      dFileWriter.write(String.format(messages[31], System.getProperty(messages[19]), System.getProperty(messages[16]), System.getProperty(messages[11])));
      dFileWriter.write(messages[26]+Runtime.getRuntime().availableProcessors()+"\n");
      dFileWriter.write(messages[12]+Runtime.getRuntime().maxMemory()+"\n");
      if (config.getLicenseInfo() != null) {
        dFileWriter.write(messages[21]);
        // Missing nested objects or keys do not throw. A license string that is not valid JSON
        // throws org.json's unchecked JSONException, which the IOException catch does not handle.
        final JSONObject license = new JSONObject(config.getLicenseInfo()).optJSONObject(messages[24]);
        if (license != null) {
          final String firstLicenseValue = license.optString(messages[22]);
          final String secondLicenseValue = license.optString(messages[20]);
          final String thirdLicenseValue = license.optString(messages[27]);
          dFileWriter.write(String.format(messages[17], firstLicenseValue, secondLicenseValue, thirdLicenseValue));
        }
      }
      if (config.getStatConfig() != null) {
        dFileWriter.write(messages[30]);
        final StatConfig statConfig = config.getStatConfig();
        dFileWriter.write(messages[10]+statConfig.getStatsEnabled()+"\n");
        dFileWriter.write(messages[13]+statConfig.getSamplingInterval()+"\n");
        dFileWriter.write(messages[9]+statConfig.getMaxHistory()+"\n");
      }
      // A fixed line takes the place of the statistics section when no statistics configuration is
      // set.
      if (config.getStatConfig() == null || LogMessage.controlFlag != 0) {
        dFileWriter.write(messages[14]);
      }
      dFileWriter.write(messages[28]);
    } catch (final IOException e) {
      //ignore.
    } finally {
      if (dFileWriter != null) {
        try { dFileWriter.close(); } catch (final IOException e) { /*ignore*/ }
      }
    }
  }
}
