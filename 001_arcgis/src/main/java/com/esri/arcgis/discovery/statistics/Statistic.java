/*
 * Accumulates the count, total, minimum and maximum of a series of doubles, and can merge another
 * accumulator into itself or export itself as JSON. The minimum and maximum start at opposite
 * extremes so that the first value replaces both. While the count is zero, the getters report 0
 * instead of those starting values.
 */
package com.esri.arcgis.discovery.statistics;

import org.json.JSONObject;

public class Statistic 
{
    private double total = 0;
    /**
     * Double.MIN_VALUE is the smallest positive double, so only -Double.MAX_VALUE works as a
     * starting maximum that any negative input will exceed.
     */
    private double maximum = -Double.MAX_VALUE;
    private double minimum = Double.MAX_VALUE;
    private int count = 0;

    private static final String[] keyNames;

    static
    {
        String[] masked = new String[] { "", "", "", "", "" };
        keyNames = new String[masked.length];
        for (int i = 0; i < masked.length; i++)
            keyNames[i] = decode(masked[i]);
    }


    public Statistic() 
    {
        reset();
    }

    /**
     * The values are stored as given, with no check that min ≤ max or that count matches total.
     */
    public Statistic(double total, double min, double max, int count) 
    {
        this.total = total;
        this.minimum = min;
        this.maximum = max;
        this.count = count;
    }
    
    public Statistic(Statistic other) 
    {
        this.total = other.total;
        this.minimum = other.minimum;
        this.maximum = other.maximum;
        this.count = other.count;        
    }

    /**
     * Adding 4 and then 2 gives total 6, count 2, minimum 2 and maximum 4.
     */
    public void addValue(double value) 
    {
        total += value;
        count += 1;
        if (minimum > value)
            minimum = value;
        if (maximum < value)
            maximum = value;
    }

    public void mergeStatistic(Statistic stats)
    {
        // An empty source is skipped because its getters return 0. Merging it into a series whose
        // minimum is 5 would otherwise drop the minimum to 0.
        if (stats.getCount() == 0)
            return;

        total += stats.getTotal();
        count += stats.getCount();
        if(minimum>stats.getMinimum())
            minimum= stats.getMinimum();
        if(maximum<stats.getMaximum())
            maximum= stats.getMaximum();
    }

    public void reset() 
    {
        count = 0;
        total = 0.0;
        minimum = Double.MAX_VALUE;
        maximum = -Double.MAX_VALUE;
    }

    public double average() 
    {
        // An empty series reports 0 rather than the NaN that 0.0/0 would produce.
        return count == 0 ? 0 : total / count;
    }

    /**
     * The setters write the raw fields, while the getters still mask them whenever the count is 0.
     */
    public void setMinimum(double minimum)
    {
        this.minimum = minimum;
    }

    public double getMinimum()
    {
        return count == 0 ? 0 : minimum;
    }

    public void setMaximum(double maximum)
    {
        this.maximum = maximum;
    }

    public double getMaximum()
    {
        return count == 0 ? 0 : maximum;
    }

    public void setTotal(double total)
    {
        this.total = total;
    }

    public double getTotal()
    {
        return total;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public int getCount()
    {
        return count;
    }

    /**
     * The output is built through the getters, so an empty series exports zeros. The average is
     * computed at export time and is not stored.
     */
    public static JSONObject toJSONObject(Statistic stats)
    {
        JSONObject out = new JSONObject();

        out.put(keyNames[0], stats.getCount());
        out.put(keyNames[3], stats.getTotal());
        out.put(keyNames[1], stats.getMinimum());
        out.put(keyNames[2], stats.average());
        out.put(keyNames[4], stats.getMaximum());

        return out;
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
                mask = 81;
                break;
            case 1:
                mask = 25;
                break;
            case 2:
                mask = 126;
                break;
            case 3:
                mask = 21;
                break;
            default:
                mask = 104;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
