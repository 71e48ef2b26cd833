package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.logging.impl.LogMessage;
import com.esri.arcgis.discovery.logging.impl.LogService;
import com.esri.arcgis.discovery.logging.impl.LogServiceMXBean;
import com.esri.arcgis.discovery.statistics.IntervalTracker;
import com.esri.arcgis.discovery.statistics.StatLogCode;
import com.esri.arcgis.discovery.statistics.StatisticsAccumulator;
import com.esri.arcgis.discovery.util.Args;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.AttributeChangeNotification;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnectionNotification;

/**
 * Manages logging for the ArcGIS Discovery API. Provides methods for enqueuing
 * log messages and statistics and a separate thread for writing those queued
 * messages to {@link LogService}.
 *
 *
 * @exclude
 */
public class Logger {
	/** Code used for logging debug messages */
	public static final int INTERNAL_DEBUG_INFO = 9999;

	/** Source for all log entries in this provider */
	private String source = null;

	/** ID for the Java process calling the API */
	private String processId = null;

	/**
	 * {@link LogService}-provided MXBean that can be used to obtain log
	 * configuration and write log messages to log files in a central location
	 */
	private LogServiceMXBean logService = null;

	/** The logging level for this provider */
	private Level level = Level.DEBUG;

	/** {@link NotificationListener} used to handle config change events */
	private ConfigListener listener = new ConfigListener();

	/** Cache of configuration, initialized by {@link #getConfig()} */
	private LogConfig config = null;

	/** Queue for log messages to write */
	private BlockingQueue<LogMessage> queue = new LinkedBlockingQueue<LogMessage>();

	/**
	 * Thread that dequeues log messages in the queue and writes log messages to
	 * {@link LogService}
	 */
	private LogWriter writer = new LogWriter();

	/** Used by the writer thread to determine when it should exit */
	private volatile boolean finalized = false;

	/** Value of a system property, if set */
	private String sysProperty = System.getProperty(strings[1]);

	/** Indicates whether statistics collection is enabled */
	private boolean statsEnabled = true;

	/** The default log home directory */
	private String logHomeDir = null;

	/** The default etc directory */
	private String etcDir = null;

    /** The default statistics root directory */
    private String statsDir = null;

    public static int loopGuard;

	/**
	 * Constructs a new {@code Logger} instance
	 */
    protected Logger(String source, String logHomeDir, String etcDir, String statsDir) {
		Args.checkForNull(strings[2], source);
		Args.checkForNull(strings[4], logHomeDir);
		Args.checkForNull(strings[3], etcDir);

		this.logHomeDir = logHomeDir;
        this.statsDir = statsDir;
		this.source = source;
		this.etcDir = etcDir;
		writer.setDaemon(true);
		writer.start();
		initProcessInfo();
	}

	/**
	 * Gets the current configuration for {@link LogService}.
	 *
	 * @return Log configuration
	 */
	public LogConfig getConfig() {
		if (logService == null || config == null) {
			try {
				connectLogService();
			} catch (Exception e) {
				if (logHomeDir != null) {
					config = LogConfig.defaultLogConfig(logHomeDir, statsDir);
					level = config.getLogLevel();
					statsEnabled = true;
				} else {
					return null;
				}
			}
		}
		return config;
	}

	/**
	 * Gets the logging level for this log provider
	 *
	 * @return Logging level
	 */
	public Level getLevel() {
		if (logService == null || level == null) {
			try {
				connectLogService();
			} catch (Exception e) {
				level = getConfig().getLogLevel();
			}
		}
		return level;
	}

	/**
	 * Determines if the log provider is loggable at the given level.
	 * {@code IMPSTAT} is always loggable, {@code STAT} only when statistics are
	 * enabled, and any other level when it compares no higher than this
	 * provider's level.
	 *
	 * @param level
	 *            Logging level
	 * @return {@code true} if this provider is enabled for the given level
	 */
	public boolean isLoggable(Level level) {
		if (level == Level.IMPSTAT) {
			return true;
		}
		if (level == Level.STAT) {
			return statsEnabled;
		}
		return this.level.compareTo(level) >= 0;
	}

	/**
	 * Logs a statistics message
	 *
	 * @param code
	 *            Standard code/message indicating context of the log message
	 */
    public void stat(StatLogCode code, String requestUri) {
        stat(code, requestUri, 0.0);
	}

	/**
	 * Logs a statistics message
	 *
	 * @param code
	 *            Standard code/message indicating context of the log message
     * @param elapsed
     *            Elapsed time
	 */
    public void stat(StatLogCode code, String opName, double elapsed) {
        enqueueEntry(Level.IMPSTAT, code.value(), null, null, elapsed, code.message(), opName);
	}

	/**
	 * Logs a message
	 *
	 * @param level
	 *            Logging level
	 * @param code
	 *            Standard code/message indicating context of the log message
	 * @param throwable
	 *            Throwable
	 */
	public void log(Level level, LogCode code, Throwable throwable) {
		log(level, code, new String[] { throwable.getLocalizedMessage() });
		logStackTrace(throwable);
	}

	/**
	 * Logs a message
	 *
	 * @param level
	 *            Logging level
	 * @param code
	 *            Standard code/message indicating context of the log message
	 * @param properties
	 *            Text appended to the message
	 */
	public void log(Level level, LogCode code, String... properties) {
		log(level, code, null, null, 0.0, properties);
	}

	/**
	 * Logs a message
	 *
	 * @param level
	 *            Logging level
	 * @param code
	 *            Standard code/message indicating context of the log message
	 * @param elapsed
	 *            Elapsed time
	 * @param properties
	 *            Text appended to the message
	 */
	public void log(Level level, LogCode code, double elapsed, String... properties) {
		log(level, code, null, null, elapsed, properties);
	}

	/**
	 * Logs a message
	 *
	 * @param level
	 *            Logging level
	 * @param code
	 *            Standard code/message indicating context of the log message
	 * @param user
	 *            User name
	 * @param elapsed
	 *            Elapsed time
	 * @param properties
	 *            Text appended to the message
	 */
	public void log(Level level, LogCode code, String user, double elapsed, String... properties) {
		log(level, code, null, user, elapsed, properties);
	}

	/**
	 * Logs a message
	 *
	 * @param level
	 *            Logging level
	 * @param code
	 *            Standard code/message indicating context of the log message
	 * @param elapsed
	 *            Elapsed time
	 * @param properties
	 *            Text appended to the message
	 */
	public void log(Level level, LogCode code, String methodName, String user, double elapsed, String... properties) {
		Args.checkForNull(strings[6], level);
		Args.checkForNull(strings[7], code);

		if (!isLoggable(level)) {
			return;
		}

		int codeVal = code.value();
		String codeMsg = code.message();

		// Warn when the message starts with the code's name
		if (codeMsg.startsWith(code.toString()) && codeVal != 9000) {
			writeEntry(Level.WARNING, INTERNAL_DEBUG_INFO, null, null, -1.0, strings[5] + code.toString() + strings[8]);
		}

		// Append any properties to the message
		StringBuilder message = new StringBuilder(codeMsg);
		if (properties != null) {
			for (String prop : properties) {
				message.append(" " + prop);
			}
		}

		writeEntry(level, codeVal, methodName, user, elapsed, message.toString());
	}

	/**
	 * Logs debug message
	 *
	 * @param message
	 *            Message
	 */
	public void debug(String message) {
        writeEntry(Level.DEBUG, INTERNAL_DEBUG_INFO, null, null, -1.0, message);
	}

	/**
	 * Logs a stack trace
	 *
	 * @param throwable
	 *            Throwable
	 */
	public void debug(Throwable throwable) {
		if (isLoggable(Level.DEBUG)) {
			logStackTrace(throwable);
		}
	}

	/**
	 * Logs a stack trace
	 *
	 * @param throwable
	 *            Throwable
	 */
	private void logStackTrace(Throwable throwable) {
		StringWriter stackWriter = new StringWriter();
		throwable.printStackTrace(new PrintWriter(stackWriter));

		// Use the DEBUG_INFO code in the log message
        writeEntry(Level.DEBUG, INTERNAL_DEBUG_INFO, null, null, -1.0, stackWriter.toString());
	}

	/**
	 * Queues a single log message onto the queue for this log writer
	 *
	 * @param message
	 *            Message
	 * @param level
	 *            Logging level
	 * @param code
	 *            Standard code/message indicating context of the log message
	 * @param elapsed
	 *            Elapsed time
	 */
	private void writeEntry(Level level, int code, String requestUri, String user, double elapsed, String message) {
        enqueueEntry(level, code, requestUri, user, elapsed, message, source);
	}

	/**
	 * Queues a single log message onto the queue for this log writer
	 *
	 * @param message
	 *            Message
	 * @param level
	 *            Logging level
	 * @param code
	 *            Standard code/message indicating context of the log message
	 * @param elapsed
	 *            Elapsed time
     * @param correlationId
     *            Source used for statistics entries
     */
    private void enqueueEntry(Level level, int code, String requestUri, String user, double elapsed, String message, String correlationId) {
		if (!isLoggable(level)) {
			return;
		}

		LogMessage entry = new LogMessage();
		entry.setProcess(processId);
		entry.setThread(String.valueOf(Thread.currentThread().getId()));

		if (level.equals(Level.STAT) || level.equals(Level.IMPSTAT)) {
            entry.setSource(correlationId);
		} else {
			entry.setSource(source);
		}

		entry.setLevel(level);
		entry.setCode(code);
		message = (message == null) ? "" : message;
		entry.setMessage(message);
        requestUri = (requestUri == null) ? "" : requestUri;
        entry.setMethodName(requestUri);
		user = (user == null) ? "" : user;
		entry.setUser(user);

		if (elapsed > 0) {
			entry.setElapsed(String.valueOf(elapsed));
		}

		queue.add(entry);
	}

	/**
	 * Initializes Java process info
	 */
	private void initProcessInfo() {
		// Get the process id
		String processName = ManagementFactory.getRuntimeMXBean().getName();
		if (processName != null) {
			processId = processName.split("", 0)[0];
		}
	}

	/**
	 * Looks up the MXBean proxy for {@link LogService} and gets the active
	 * configuration
	 */
	private synchronized void connectLogService() {
		if (logService != null) {
			return;
		}

		// Get the logging service and notification handler
		logService = LogService.getLogServiceMXBean(listener, etcDir);
		if (logService != null) {
			config = logService.getConfiguration();
			level = config.getLogLevel();
			statsEnabled = config.getStatConfig().getStatsEnabled();
		} else {
			throw new RuntimeException(strings[0]);
		}
	}

	/**
	 * Overridden {@link Object#finalize()} so the writer thread can exit
	 */
	@Override
	protected void finalize() throws Throwable {
		finalized = true;
		super.finalize();
	}

	/** {@link NotificationListener} used to handle config change events */
	private class ConfigListener implements NotificationListener {
		/**
		 * Updates the cached configuration when it changes and reacts to
		 * connection and statistics notifications
		 *
		 * @param notification
		 *            Notification describing what attribute has changed
		 * @param handback
		 *            Object that is passed through to the handler
		 */
		@Override
		public void handleNotification(Notification notification, Object handback) {
			if (notification instanceof AttributeChangeNotification) {
				AttributeChangeNotification acn = (AttributeChangeNotification) notification;
				config = (LogConfig) acn.getNewValue();
				level = config.getLogLevel();
				statsEnabled = (config.getStatConfig() != null && config.getStatConfig().getStatsEnabled());
			}
			if (notification instanceof JMXConnectionNotification) {
				if (notification.getType() == listenerStrings[0]) {
					System.out.println(listenerStrings[2]);
					logService = null;
				}
			} else if (notification.getType().equals(listenerStrings[1])) {
				writer.flushStatistics(true);
			}
		}
	}

	/**
	 * {@code LogWriter} is a thread that dequeues log messages in the queue and
	 * writes them to {@link LogService}
	 */
	private class LogWriter extends Thread {
		/** Accumulates statistics events */
		private StatisticsAccumulator statistics = new StatisticsAccumulator();

		/** Tracks interval between statistics writes */
		private IntervalTracker statsInterval = new IntervalTracker();

		/** Tracks interval between checks of the log service connection */
		private IntervalTracker flushInterval = new IntervalTracker();

		/**
		 * Constructs a new {@code LogWriter} instance
		 */
		public LogWriter() {
			setDaemon(true);
		}

		/**
		 * Writes a {@link LogMessage} to {@link LogService}
		 *
		 * @param message
		 *            Log message
		 */
		private void writeLogMessage(LogMessage message) {
			if (message.getLevel() == Level.STAT || message.getLevel() == Level.IMPSTAT) {
				if (message.getLevel() != Level.STAT || statsEnabled) {
					statistics.addEvent(message);
					flushStatistics(false);
				}
			} else {
				try {
					if (logService == null) {
						connectLogService();
					}
					logService.log(message);
					flushStatistics(false);
				} catch (Exception e) {
					logService = null;
					System.out.println(CommonLogCode.LOG_SVC_CONNXN_FAIL.message());
					System.out.print("\t" + message.toString());
				}
			}
        }

		/**
		 * Dequeues log messages in the queue and writes them to
		 * {@link LogService}
		 */
		@Override
		public void run() {
			try {
                try {
                    connectLogService();
                } catch (Exception e) {
                }

                // Default to an interval of 1 minute
                flushInterval.setInterval(1, TimeUnit.MINUTES);

                // Default to an interval of 5 seconds
                statsInterval.setInterval(5, TimeUnit.SECONDS);

                while (!finalized) {
                    try {
                        // Periodically make sure the log service is connected
                        if (flushInterval.getNextIntervalTime() <= System.currentTimeMillis()) {
                            connectLogService();
                            flushInterval.advanceIntervalTime();
                        }
                    } catch (Exception e) {
                    }

                    LogMessage message = queue.poll(1, TimeUnit.MINUTES);
                    if (message != null) {
                        // Write the message and flush the statistics
                        writeLogMessage(message);
                    } else {
                        flushStatistics(false);
                    }
                }
            } catch (InterruptedException e) {
                System.out.println(writerStrings[0]);
			}
		}

		/**
		 * Sends accumulated statistics to {@link LogService}
		 *
		 * @param force
		 *            {@code true} if statistics should be flushed even if comes
		 *            before the next interval
		 */
		void flushStatistics(boolean force) {
			if (force || statsInterval.getNextIntervalTime() <= System.currentTimeMillis()) {
				List stats = statistics.getStatistics();
				if (stats.isEmpty()) {
					return;
				}

				try {
					if (logService == null) {
						connectLogService();
					}
					logService.addStatistics(stats);
					statistics.resetStatistics();
					statsInterval.advanceIntervalTime();
				} catch (Exception e) {
					System.out.print(writerStrings[1]);
					e.printStackTrace();
				}
			}
		}
    }

    private static final String[] strings = decodeStrings(
            new String[] { "", "", "", "", "", "", "", "", "" },
            new int[] { 91, 7, 60, 25, 18 });

    private static final String[] writerStrings = decodeStrings(
            new String[] { "", "" },
            new int[] { 113, 75, 122, 115, 110 });

    private static final String[] listenerStrings = decodeStrings(
            new String[] { "", "", "" },
            new int[] { 34, 97, 76, 42, 58 });

    /** XORs each character of the encoded strings with a repeating key */
    private static String[] decodeStrings(String[] encoded, int[] key) {
        String[] decodedStrings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] decodedChars = encoded[i].toCharArray();
            for (int j = 0; j < decodedChars.length; j++) {
                decodedChars[j] = (char) (decodedChars[j] ^ key[j % key.length]);
            }
            decodedStrings[i] = new String(decodedChars).intern();
        }
        return decodedStrings;
    }
}
