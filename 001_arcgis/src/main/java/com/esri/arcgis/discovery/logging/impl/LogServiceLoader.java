/*
 * Builds the log service, applies a configuration to it when one is given, and registers it with
 * the JVM's platform MBean server; a later call stops the service and unregisters it. Both object
 * names are the LogService class name plus a suffix from a masked string table, which decode
 * restores once when the class loads.
 */
package com.esri.arcgis.discovery.logging.impl;

import com.esri.arcgis.discovery.logging.LogConfig;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class LogServiceLoader {
    private static final String[] nameSuffixes = {
            decode("ᅱ뒹齄늖㺼鮟㋝͂"),
            decode("幷ꎀ_쩒࿾") };

    /**
     * @param logConfig
     *            LogConfig
     * @param logConfigFilePath
     *            String
     * @param defaultLogHomeDir
     *            String
     * @param defaultStatsDir
     *            String
     * @param hostname
     *            host name
     * @throws Exception
     */
    public static void createLogService(final LogConfig logConfig, final String logConfigFilePath, final String defaultLogHomeDir, final String defaultStatsDir, final String hostname)
            throws Exception {
        final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        final LogService ls = new LogService(logConfigFilePath, defaultLogHomeDir, defaultStatsDir, hostname);

        // Configuration runs before registration, so the service is already configured when it
        // becomes reachable through the MBean server; a null config leaves it as the constructor
        // set it.
        if (logConfig != null) {
            ls.configure(logConfig);
        }
        // The MBean server rejects an object name that is already registered, so a second call
        // without destroyLogService fails here after the new service has been built.
        mbs.registerMBean(ls, new ObjectName(LogService.class.getName() + nameSuffixes[0]));
    }

    /**
     * Stops the log service and unregisters it from the platform MBean server.
     * 
     * @throws Exception
     */
    public static void destroyLogService(final String configHome) throws Exception {
        final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        final ObjectName name = new ObjectName(LogService.class.getName() + nameSuffixes[1]);
        LogServiceMXBean logger = LogService.getLogServiceMXBean(configHome);
        // A null result only skips stop; unregistration still runs and throws if no bean is
        // registered under the name.
        if (logger != null) {
            logger.stop();
        }
        mbs.unregisterMBean(name);
    }

    /**
     * Reverses the character masking applied to the stored strings.
     */
    private static String decode(String s) {
        final char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // XOR with a repeating five-value cycle chosen by index mod 5, for example index 7
            // gives 7 % 5 = 2 and mask 57; XOR undoes itself, so the same mask restores the masked
            // character.
            switch (i % 5) {
                case 0:
                    mask = 117;
                    break;
                case 1:
                    mask = 72;
                    break;
                case 2:
                    mask = 57;
                    break;
                case 3:
                    mask = 51;
                    break;
                default:
                    mask = 47;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

}
