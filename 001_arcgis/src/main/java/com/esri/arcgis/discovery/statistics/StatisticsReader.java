/*
 * Reads a line-oriented statistics file in which each line starts with a timestamp, parses the
 * rest of each line into a ServiceStatistics record, and groups the records by requested resource
 * URI. getData chooses the parser by statType, keeps only lines inside the overall time window,
 * and merges records into one array cell per time slice. getLifecycleData instead turns creation
 * and deletion records into ServiceLifecycleEvents with no time filter. Each read opens and closes
 * the file itself; read errors end the scan early, and the map built so far is returned.
 */
package com.esri.arcgis.discovery.statistics;

import com.esri.arcgis.discovery.util.TimeSpan;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

public class StatisticsReader {
    /**
     * Path used by both read methods, by getAgeInDays and by deleteStatsFile.
     */
    private String        statsFilename;
    private String        machineName;
    private TimeSpan      timeSpan;
    private StatType      statType;

    /**
     * 24*60*60*1000 = 86,400,000 milliseconds.
     */
    private static final int MILLIS_PER_DAY = 24*60*60*1000;
    private static final String[] servicePrefixes;
    static {
        // Runs once at class load, so servicePrefixes is ready before any read method prepends its
        // entries to service names.
        String[] tmpServicePrefixes =
{ 
"",
""
};

        int i=0;
        servicePrefixes = new String[tmpServicePrefixes.length];
        for (String tmp : tmpServicePrefixes) {
            char[] charTmp = tmp.toCharArray();
            for (int jj = 0; jj < charTmp.length; jj++) {
                // The XOR key depends on the character's position modulo 5; for example, position
                // 7 gives 7 % 5 = 2, so that character is XORed with 24.
                switch (jj % 5) {
                case 1:
                    charTmp[jj] ^= 'N';
                    break;
                case 0:
                    charTmp[jj] ^= 'F';
                    break;
                case 2:
                    charTmp[jj] ^= 24;
                    break;
                case 3:
                    charTmp[jj] ^= ']';
                    break;
                default:
                    charTmp[jj] ^= 'p';
                }
            }
            servicePrefixes[i++] = (new String(charTmp)).intern();
        }
    }

    public StatisticsReader(String statsFilename, String machineName, TimeSpan timeSpan, StatType statType) {
        this.statsFilename = statsFilename;
        this.machineName = machineName;
        this.timeSpan = timeSpan;
        this.statType = statType;
    }

    public String getMachineName() {
        return machineName;
    }
    
    /**
     * The long division truncates before Math.floor is applied: a file modified 36 hours ago gives
     * 129,600,000 / 86,400,000 = 1 day. File.lastModified returns 0 for a missing file, so the age
     * is then counted from the epoch.
     */
    public int getAgeInDays() {
        File f = new File(statsFilename);
        long ageInMillis = (System.currentTimeMillis() - f.lastModified());
        return (int)Math.floor(ageInMillis/MILLIS_PER_DAY);
    }

    public TimeSpan getTimeSpan() {
        return timeSpan;
    }

    /**
     * A null span accepts every timestamp. With span (1000, 2000), timestamp 1000 is rejected and
     * 2000 is accepted.
     */
    private boolean isInSpan(TimeSpan span, long timestamp) {
        if (span == null)
            return true;
        // start time is exclusive, end time is inclusive
        if (span.startTime() >= timestamp)
            return false;
        if (timestamp > span.endTime())
            return false;
        return true;
    }
    
    /**
     * Returns -1 when the separator is missing, sits at the very start, or the text before it is
     * not a long; callers skip any line with a negative result.
     */
    private long parseTimestamp(String s) {
        int idx = s.indexOf("");
        if (idx <= 0)
            return -1;
        String ts = s.substring(0, idx);
        try { 
            return Long.parseLong(ts); 
        } catch (NumberFormatException nfe) { 
            ; 
        }
        return -1;
    }

    void deleteStatsFile() {
        File f = new File(statsFilename);
        f.delete();
    }

    /**
     * timeSlices must be non-empty and in time order, and every slice is assumed to have the width
     * of the first. The window runs from the first slice's start to the last slice's end.
     */
    public HashMap<String, ServiceStatistics[]> getData(Set<String> resourceURIs, TimeSpan[] timeSlices) {
        long startTime = timeSlices[0].startTime();
        long endTime = timeSlices[timeSlices.length-1].endTime();
        TimeSpan timeSpan = new TimeSpan(startTime, endTime);
        long sliceSpanMillis = timeSlices[0].size();
        HashMap<String, ServiceStatistics[]> data = new HashMap<String, ServiceStatistics[]>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(statsFilename));
            String line = null;
            line = reader.readLine();
            while (line != null) {
                long timestamp = parseTimestamp(line);
                if (timestamp < 0) {
                    line = reader.readLine();
                    continue;
                }
                boolean validTimestamp = isInSpan(timeSpan, timestamp);
                if (!validTimestamp) {
                    line = reader.readLine();
                    continue;
                }
                // throw away the timestamp
                line = line.substring(line.indexOf("")+1);
                ServiceStatistics st = null;
                if (statType == StatType.USAGE_STAT)
                    st = ServiceStatistics.fromUsageString(line);
                else if (statType == StatType.INSTANCE_STAT)
                    st = ServiceStatistics.fromInstanceString(line);
                else
                    st = ServiceStatistics.fromString(line);

                if (st == null) {
                    line = reader.readLine();
                    continue;
                }
                for (String serviceName : resourceURIs) {
                    // A record is stored under every requested URI that is a prefix of the
                    // prefixed service name, so one line can be counted under several keys.
                    if ((servicePrefixes[1]+st.getServiceName()).startsWith(serviceName)) {
                        if (!data.containsKey(serviceName)) {
                            data.put(serviceName,new ServiceStatistics[timeSlices.length]);
                        }
                        // Subtracting 1 matches the exclusive start and inclusive end used by
                        // isInSpan. With start 0 and width 60000, timestamp 60000 gives 59999 /
                        // 60000 = 0 and 60001 gives 1; timestamp end = n*width maps to the last
                        // index, n-1.
                        int sparseArrayIndex = (int)((timestamp-timeSpan.startTime()-1) / sliceSpanMillis);
                        // First time
                        if (data.get(serviceName)[sparseArrayIndex] == null) {
                            // The first record in a slice fills the cell through the
                            // ServiceStatistics(st) constructor; later records for the same slice
                            // are merged into it with include.
                            data.get(serviceName)[sparseArrayIndex] = new ServiceStatistics(st);
                        } 
                        else { 
                            data.get(serviceName)[sparseArrayIndex].include(st);
                        }
                    }
                }
                line = reader.readLine();
            }
        }
        catch (IOException ioe) {
            // Any failure stops the scan, but the slices filled so far are still returned.
            ioe.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (reader != null)
                    reader.close();
            }
            catch (IOException e) {
            }
        }
        return data;
    }
    
    /**
     * Unlike getData, the result is keyed by the prefixed service name, not by the matching
     * resource URI, and timestamps are not checked against any span.
     */
    public HashMap<String, ServiceLifecycleEvents> getLifecycleData(Set<String> resourceURIs) {
        HashMap<String, ServiceLifecycleEvents> data = new HashMap<String, ServiceLifecycleEvents>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(statsFilename));
            String line = null;
            line = reader.readLine();
            while (line != null) {
                long timestamp = parseTimestamp(line);
                if (timestamp < 0) {
                    line = reader.readLine();
                    continue;
                }
                // throw away the timestamp
                line = line.substring(line.indexOf("")+1);
                ServiceStatistics st = ServiceStatistics.fromLifecycleString(line);
                if (st == null) {
                    line = reader.readLine();
                    continue;
                }
                String serviceName = servicePrefixes[0]+st.getServiceName();
                for (String resourceURI : resourceURIs) {
                    if (serviceName.startsWith(resourceURI)) {
                        if (!data.containsKey(serviceName)) {
                            // An entry is created for a matching service even when its event code
                            // is neither 1 nor 2.
                            data.put(serviceName, new ServiceLifecycleEvents());
                        }
                        // Event code 1 records a creation at the line's timestamp, code 2 a
                        // deletion; any other code is ignored.
                        if (st.getServiceLifecycleEvent() == 1) {
                            data.get(serviceName).created(timestamp);
                        }
                        else if (st.getServiceLifecycleEvent() == 2) {
                            data.get(serviceName).deleted(timestamp);
                        }
                    }
                }
                line = reader.readLine();
            }
        }
        catch (IOException ioe) {
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (reader != null)
                    reader.close();
            }
            catch (IOException e) {
            }
        }
        return data;        
    }
}
