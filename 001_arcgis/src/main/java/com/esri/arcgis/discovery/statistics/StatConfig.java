/*
 * Holds the statistics settings: an enabled flag, a sampling interval, a history limit and a
 * directory, each with a default. The settings can be written to a JSON object or to a
 * string-keyed property map, and rebuilt from JSON. Key names come from a table decoded at class
 * load. Equality compares the indented JSON text of both objects.
 */
package com.esri.arcgis.discovery.statistics;

import org.json.JSONObject;
import com.esri.arcgis.discovery.util.Args;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

public class StatConfig implements Serializable 
{
    private static final long serialVersionUID = 1L;

    public static final int DEFAULT_STAT_INTERVAL = 30;

    public static final String STATISTICS_DIR = "";

    public static final String STAT_INTERVAL = "";

    public static final String MAX_HISTORY = ""; 

    public static final String STATS_ENABLED = "";
    
    /**
     * Indices 0–7 are read by fromJSONObject, 8–11 name the JSON output, 12–15 name the property
     * map, and 16 is passed to the null check.
     */
    private static final String[] keyNames;

    static
    {
        String[] masked = new String[] { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
        keyNames = new String[masked.length];
        for (int i = 0; i < masked.length; i++)
            keyNames[i] = decode(masked[i]);
    }

    private int samplingInterval    = DEFAULT_STAT_INTERVAL;
    private boolean statsEnabled    = true;
    private int maxHistory          = 0;
    /**
     * The directory is stored as a File, so a relative path such as "stats" is returned by
     * getStatisticsDir already resolved against the working directory. A null directory stays
     * null.
     */
    private File statisticsDirectory;

    public boolean getStatsEnabled()
    {
        return statsEnabled;
    }

    public void setStatsEnabled(boolean statsEnabled)
    {
        this.statsEnabled = statsEnabled;
    }

    public String getStatisticsDir()
    {
        return statisticsDirectory != null ? statisticsDirectory.getAbsolutePath() : null;
    }

    public void setStatisticsDir(String statisticsDir)
    {
        statisticsDirectory = statisticsDir != null ? new File(statisticsDir) : null;
    }

    public int getSamplingInterval()
    {
        return samplingInterval;
    }

    public void setSamplingInterval(int statInterval)
    {
        samplingInterval = statInterval;
    }

    public int getMaxHistory()
    {
        return maxHistory;
    }

    public void setMaxHistory(int maxHistory)
    {
        this.maxHistory = maxHistory;
    }

    @Override
    public String toString()
    {
        // The two-space indented text is also what equals compares.
        return toJSON().toString(2);
    }

    public JSONObject toJSON()
    {
        JSONObject out = new JSONObject();
        out.put(keyNames[10], getStatsEnabled());
        out.put(keyNames[8], getSamplingInterval());
        out.put(keyNames[11], getMaxHistory());
        out.put(keyNames[9], getStatisticsDir());

        return out;

    }
    
    public HashMap<String, String> toPropertiesHash()
    {
      HashMap<String, String> hash = new HashMap<String, String>();
      hash.put(keyNames[15], String.valueOf(getStatsEnabled()));
      hash.put(keyNames[13], String.valueOf(getSamplingInterval()));
      hash.put(keyNames[14], String.valueOf(getMaxHistory()));
      // The directory value may be null, which HashMap accepts.
      hash.put(keyNames[12], getStatisticsDir());
      return hash;
    }

    /**
     * Only the directory is set, so the other settings keep their defaults: interval 30, enabled
     * true and history 0.
     */
    public static StatConfig defaultStatConfig(String defaultConfigDir)
    {
        StatConfig out = new StatConfig();
        out.setStatisticsDir(defaultConfigDir);
        return out;
    }


    public static StatConfig fromJSONObject(String json)
    {
        Args.checkForNull(keyNames[16], json);
        return fromJSONObject(new JSONObject(json));
    }

    /**
     * A setting whose presence key is absent keeps its default, so an empty object gives the same
     * result as new StatConfig(). A present value of the wrong type makes the org.json getters
     * throw JSONException.
     */
    public static StatConfig fromJSONObject(JSONObject json)
    {
        StatConfig out = new StatConfig();

        if (json.has(keyNames[7]))
            out.setStatsEnabled(json.getBoolean(keyNames[1]));

        if (json.has(keyNames[0]))
        {
            String statDir = json.getString(keyNames[6]);
            out.setStatisticsDir(statDir);
        }

        if (json.has(keyNames[2]))
            out.setSamplingInterval(json.getInt(keyNames[3]));

        if (json.has(keyNames[4]))
            out.setMaxHistory(json.getInt(keyNames[5]));

        return out;
    }

    @Override
    public boolean equals(Object obj)
    {
        // instanceof is false for null, so equals(null) returns false without throwing.
        if (!(obj instanceof StatConfig))
            return false;
       
        StatConfig other = (StatConfig) obj;
        // All four settings appear in the text, so two configs are equal exactly when every
        // setting renders the same.
        return toString().equals(other.toString());
    }

    // Unmasks a string constant by XOR-ing each character with a repeating five-value pattern.
    private static String decode(String masked)
    {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5)
            {
            case 0:
                mask = 67;
                break;
            case 1:
                mask = 97;
                break;
            case 2:
                mask = 91;
                break;
            case 3:
                mask = 103;
                break;
            default:
                mask = 36;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

}
