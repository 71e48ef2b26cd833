package com.esri.arcgis.discovery.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Utility Class for JSON utilities
 */
public final class JSONUtil 
{
  private JSONUtil()
  {
  }
  
  /**
   * Converts a JSONObject to a Map<String,String>, reading each top-level value as a String.
   */
  public static Map<String,String> toMap(final JSONObject o)
  {
    Map<String,String> retVal = new HashMap<String, String>();
    
    // Have the null check to be on the safe side
    if (o == null)
      return retVal;
    
    // Loop through the top-level keys
    for (Iterator itr = o.keys(); itr.hasNext(); )
    {
      String curKey = (String)itr.next();
      retVal.put(curKey, o.getString(curKey));
    }
    
    return retVal;
    
  }
  
  /** 
   * Converts a Collection<String> to JSONArray of String's
   */
  public static JSONArray toStringJsonArray(final Collection<? extends String> input)
  {
    // Bullet-Proof
    if (input == null)
      return new JSONArray();
    
    // Convert it
    JSONArray retVal = new JSONArray();
    for (String curItem : input)
    {
      retVal.put(curItem);
    }
    
    // Return it
    return retVal;
    
  }
  
  /** 
   * Converts a JSONArray of String's to a Collection<String>
   */
  public static Collection<String> fromStringJsonArray(final JSONArray input)
  {
    // Bullet-Proof
    if (input == null)
      return Collections.emptyList();
    
    // Prep
    final int length = input.length();
    Collection<String> retVal = new LinkedList<String>();
    
    // Iterate the items in our JSONArray
    for (int i = 0; i < length; i++)
    {
      retVal.add(input.getString(i));
    }
    
    // Return it
    return retVal;
    
  }

  /**
   * Returns a string containing the elements of the array separated by the specified delimeter
   */
  public static String formatArray(final JSONArray input, final String delimeter) 
  {
    String output = "";

    if (input != null && input.length() > 0)
    {
      for (int i = 0; i < input.length(); i++)
      {
        output += input.get(i) + delimeter;
      }

      if ((output.length() > 0) && (output.endsWith(delimeter)))
      {
        output = output.substring(0, output.length() - delimeter.length());
      }
    }
    return output;
  }
  
  /**
   * Converts a String array to a JSONArray, skipping null and blank entries
   */
  public static JSONArray convertStringArrayToJsonArray(final String[] inputArray) 
  {
    
    if (inputArray == null)
      return null;
    
    JSONArray jsonArray = new JSONArray();
    
    for (String curString : inputArray)
    {
      if ((curString != null) && (curString.trim().length() > 0))
        jsonArray.put(curString.trim());
    }
    
    return jsonArray;
  }
  
  /**
   * Gets a boolean property on a JSON Object. Returns false if it doesn't contain it.
   */
  public static boolean getBooleanProperty(final JSONObject input, final String propertyName)
  {
    return (input.has(propertyName) ? input.getBoolean(propertyName) : false);
  }

  /**
   * Gets a int property on a JSON Object. Returns -1 if it doesn't contain it.
   */
  public static int getIntProperty(final JSONObject input, final String propertyName)
  {
    return (input.has(propertyName) ? input.getInt(propertyName) : -1);
  }
  
  /**
   * Gets a String property on a JSON Object. Returns "" if it doesn't contain it.
   */
  public static String getStringProperty(final JSONObject input, final String propertyName)
  {
    return (input.has(propertyName) ? input.getString(propertyName) : "");
  }
  
}
