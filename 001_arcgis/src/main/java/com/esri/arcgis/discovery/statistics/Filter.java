/*
 * Wraps parsed JSON filter text and exposes one entry of it, a list of machine names, as a sorted
 * set. The set is built on first request and then cached. The key strings are produced once, at
 * class load, by decode.
 */
package com.esri.arcgis.discovery.statistics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;
import java.util.TreeSet;

/**
 * Json representation of filter criteria for ArcgiIS statistics.
 * 
 */
public class Filter extends JSONObject 
{
  private static final String machineNamesKey;
  private static final String statusKey;
    
  static
  {
    machineNamesKey     = decode("");
    statusKey           = decode("");
  }

  private Set<String> machineNames;


  public Filter(String json) throws JSONException
  {
    super(json);
  }

  public Set<String> getMachineNames()
  {
    // The set is built once, so edits made to the JSON after the first call are not reflected in
    // later results.
    if (machineNames == null)
      machineNames = getSetStrings(machineNamesKey);
    return machineNames;
  }

 

  /**
   * If the key is missing or not an array, this returns an empty set. The TreeSet sorts the
   * strings and drops duplicates, so ["b","a","b"] becomes {a, b}.
   */
  protected Set<String> getSetStrings(String key)
  {
    JSONArray json = optJSONArray(key);
    Set<String> out = new TreeSet<String>();
    if (json == null)
      return out;
    for (int i = 0, size = json.length(); i < size; i++)
      out.add(json.optString(i));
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
        mask = 34;
        break;
      case 1:
        mask = 83;
        break;
      case 2:
        mask = 100;
        break;
      case 3:
        mask = 112;
        break;
      default:
        mask = 5;
        break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    // Interning makes the decoded key share the pooled instance of any equal string.
    return new String(chars).intern();
  }
}
