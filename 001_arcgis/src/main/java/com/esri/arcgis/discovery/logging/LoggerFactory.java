package com.esri.arcgis.discovery.logging;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Factory for creating standard loggers.
 */
public class LoggerFactory {
    public static final String ADMIN_LOGGER = "Admin";
    public static final String REST_LOGGER = "Rest";
    public static final String SOAP_LOGGER = "Soap";
    public static final String SERVER_LOGGER = "Server";
    public static final String DATA_STORE_LOGGER = "Data Store";
    public static final String FEATURE_SERVER = "FeatureServer";

    private static final String[] loggerNames = {
            decode("Ą鰝㏊ᇅ찷_魙㰋៉鰕囹ⅻ隃⸗簂\udbcb\uf750見Ҡ觊┼턀ⅽ艪讻๎ꃜ"),
            decode("M⣏더~櫂"),
            decode("M⣏유\"櫂"),
            decode("寂핌Ờ⁏哄ﮀ蓡㈤>Ꮺ"),
            decode("갯莧껾寒㛂嗀睠Ḷ驷"),
            decode("䐙\uf4beȉ蓃冿쉚綹蠭泟济㔀籒"),
            decode("񙹸둒囟⇒鬝뿹Ἐ㪊㞍³睍ໝ䅦ﲩ") };

    /**
     * Map used to hold loggers - loggers are reusable
     */
    private static final ConcurrentHashMap<String, Logger> loggers = new ConcurrentHashMap<String, Logger>();

    /**
     * Returns the standard admin logger
     * 
     * @param etcDir
     *            the server etc dir for admin config (required)
     * @param defaultLogHomeDir
     *            - default logs directory (required)
     * @param defaultStatsDir
     *            - default statistics directory
     * @return Logger
     */
    public static Logger getAdminLogger(String defaultLogHomeDir, String etcDir, String defaultStatsDir) {
        return getLogger(loggerNames[5], defaultLogHomeDir, etcDir, defaultStatsDir);
    }

    /**
     * @param etcDir
     *            the server etc dir for admin config (required)
     * @param defaultLogHomeDir
     *            - default logs directory (required)
     * @param defaultStatsDir
     *            - default statistics directory
     * @return Logger
     */
    public static Logger getRestLogger(String defaultLogHomeDir, String etcDir, String defaultStatsDir) {
        return getLogger(loggerNames[4], defaultLogHomeDir, etcDir, defaultStatsDir);
    }

    /**
     * @param etcDir
     *            the server etc dir for admin config (required)
     * @param defaultLogHomeDir
     *            - default logs directory (required)
     * @param defaultStatsDir
     *            - default statistics directory
     * @return Logger
     */
    public static Logger getSoapLogger(String defaultLogHomeDir, String etcDir, String defaultStatsDir) {
        return getLogger(loggerNames[3], defaultLogHomeDir, etcDir, defaultStatsDir);
    }

    /**
     * @param etcDir
     *            the server etc dir for admin config (required)
     * @param defaultLogHomeDir
     *            - default logs directory (required)
     * @param defaultStatsDir
     *            - default statistics directory
     * @return Logger
     */
    public static Logger getServerLogger(String defaultLogHomeDir, String etcDir, String defaultStatsDir) {
        return getLogger(loggerNames[6], defaultLogHomeDir, etcDir, defaultStatsDir);
    }

    /**
     * 
     * @param loggerName
     *            - name of logger
     * @param etcDir
     *            the server etc dir for admin config (required)
     * @param defaultLogHomeDir
     *            - default logs directory (required)
     * @param defaultStatsDir
     *            - default statistics directory
     * @return Logger for given <code>loggerName</code>
     */
    public static Logger getLogger(String loggerName, String defaultLogHomeDir, String etcDir, String defaultStatsDir) {
        loggerName = normalizeName(loggerName);

        if (loggers.containsKey(loggerName) && loggers.get(loggerName) != null) {
            final Logger log = loggers.get(loggerName);
            if (log != null) {
                return log;
            }
        }
        if (defaultLogHomeDir == null || etcDir == null) {
            throw new RuntimeException(loggerNames[0]);
        }

        Logger logger = new Logger(loggerName, defaultLogHomeDir, etcDir, defaultStatsDir);
        final Logger first = loggers.putIfAbsent(loggerName, logger);
        return first != null ? first : logger;
    }

    /**
     * @param name
     *            to normalize
     * @return normalized name
     */
    private static String normalizeName(String name) {
        if (name.endsWith(loggerNames[1])) {
            return loggerNames[2];
        }
        return name;
    }

    /**
     * Reverses the character masking applied to the stored strings.
     */
    private static String decode(String s) {
        final char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 99;
                    break;
                case 1:
                    mask = 63;
                    break;
                case 2:
                    mask = 109;
                    break;
                case 3:
                    mask = 115;
                    break;
                default:
                    mask = 15;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
