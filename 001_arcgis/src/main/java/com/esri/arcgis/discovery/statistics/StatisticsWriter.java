/*
 * Appends one batch of ServiceStatistics taken at a single timestamp to several files named from
 * statsFile or lifecycleFile plus a suffix from fileSuffixes. Each record can produce an instance
 * row, a usage row if it saw requests, and a lifecycle row if it carries an event. Every call
 * opens its writers in append mode and closes them in finally; the usage and lifecycle writers are
 * opened only when a record needs them. The logger is optional and set through setLogger; without
 * it, debug output and write failures are dropped.
 */
package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.LogCode;
import com.esri.arcgis.discovery.logging.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class StatisticsWriter {
    private String statsFile;
    private String lifecycleFile;
    private Logger logger;
    public static final String USAGE_EXT    = "";
    public static final String LIFECYCLE_EXT = "";
    public static final String INSTANCE_EXT = "";
    /**
     * Index use: 0 filters service names for instance rows, 1 names the instance file, 2 and 3
     * name lifecycle files, 4 goes into the marker line, 5 names the usage file, 6 starts each
     * debug message.
     */
    private static final String[] fileSuffixes;
    static {
        String[] tmpFileSuffixes = {
"",
"",
"",
"",
"",
"",
""
        };

        fileSuffixes = new String[tmpFileSuffixes.length];
        for (int i=0; i<tmpFileSuffixes.length; i++) {
            String tmp = tmpFileSuffixes[i];
            char[] charTmp = tmp.toCharArray();
            for (int jj = 0; jj < charTmp.length; jj++) {
                // The key is chosen by position modulo 5; for example, position 6 gives 6 % 5 = 1,
                // so that character is XORed with 'G'.
                switch (jj % 5) {
                default:
                    charTmp[jj] ^= 57;
                    break;

                case 0:
                    charTmp[jj] ^= 53;
                    break;

                case 1:
                    charTmp[jj] ^= 'G';
                    break;

                case 2:
                    charTmp[jj] ^= 'W';
                    break;

                case 3:
                    charTmp[jj] ^= ',';
                    break;
                }
            }
            fileSuffixes[i] = (new String(charTmp)).intern();
        }
        
    }
    
    public StatisticsWriter(String statsFile, String lifecycleFile) {
        this.statsFile = statsFile;
        this.lifecycleFile = lifecycleFile;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }
    
    public void write(long timeStamp, List<ServiceStatistics> statistics) {
        // An empty batch returns before any directory or file is touched.
        if (statistics.isEmpty()) {
            return;
        }
        FileWriter statsStream = null;
        FileWriter lifecycleStream = null;
        FileWriter usageStream = null;
        try {
            File statsDir = new File(statsFile).getParentFile();
            // When the parent directory is missing, it is created and a line holding the timestamp
            // is written to the file with suffix 3. That stream stays open, so lifecycle records
            // in the same call go there rather than to the file with suffix 2.
            if (!statsDir.exists()) {
                statsDir.mkdirs();
                if (lifecycleStream == null) {
                    lifecycleStream = new FileWriter(lifecycleFile + fileSuffixes[3], true);
                }
                lifecycleStream.write(timeStamp + fileSuffixes[4] + "");
            }
            // The instance file is opened on every non-empty call, even if no record passes the
            // name filter.
            statsStream = new FileWriter(statsFile + fileSuffixes[1], true);
            ServiceStatistics st = null;
            Iterator<ServiceStatistics> iter = statistics.iterator();
            while (iter.hasNext()) {
                st = iter.next();

                if (logger != null) {
                    logger.debug((new StringBuilder()).append(fileSuffixes[6]).append(timeStamp).append("").append(st.toString()).append("").toString());
                }

                // Only services whose name ends with fileSuffixes[0] produce an instance row.
                if (st.getServiceName().endsWith(fileSuffixes[0])) {
                    statsStream.write(timeStamp + "" + st.toInstanceString() + "");
                }

                // Records with zero total requests get no usage row, so the usage file is created
                // only after the first record with requests.
                if (st.getTotalRequests() != 0) {
                    if (usageStream == null) {
                        usageStream = new FileWriter(statsFile + fileSuffixes[5], true);
                    }
                    usageStream.write(timeStamp + "" + st.toUsageString() + "");
                }

                if (st.hasLifecycleEvent()) {
                    if (lifecycleStream == null) {
                        lifecycleStream = new FileWriter(lifecycleFile + fileSuffixes[2], true);
                    }
                    lifecycleStream.write(timeStamp + "" + st.toLifecycleString() + "");
                }
            }
        } 
        catch (IOException io) {
            // An IOException skips the rest of the batch; it is reported at DEBUG level only when
            // a logger has been set.
            if (logger != null) {
                // The anonymous LogCode reports code 9999, and its message is built with the same
                // positional XOR scheme as the suffixes but with its own keys.
                logger.log(Level.DEBUG, new LogCode() {
                    private final String messageText;

                    {
                        char[] charTmp = "".toCharArray();
                        for (int jj = 0; jj < charTmp.length; jj++) {
                            switch (jj % 5) {
                            case 0:
                                charTmp[jj] ^= 85;
                                break;
                            case 1:
                                charTmp[jj] ^= 68;
                                break;
                            case 2:
                                charTmp[jj] ^= 96;
                                break;
                            case 3:
                                charTmp[jj] ^= 30;
                                break;
                            default:
                                charTmp[jj] ^= 46;
                                break;
                            }
                        }
                        messageText = (new String(charTmp)).intern();
                    }

                    @Override
                    public int value() {
                        return 9999;
                    }

                    @Override
                    public String message() {
                        return messageText;
                    }
                }, io);
            }
        }
        finally {
            // Each writer is closed in its own try, so a failure closing one does not leave the
            // others open.
            if (statsStream != null) {
                try {
                    statsStream.close();
                }
                catch (IOException iOException) {
                }
            }
            if (usageStream != null) {
                try {
                    usageStream.close();
                }
                catch (IOException e) {
                    ;
                }
            }
            if (lifecycleStream != null) {
                try {
                    lifecycleStream.close();
                }
                catch (IOException e) {
                    ;
                }
            }
        }
    }
}
