package com.esri.arcgis.portal.util;

import java.rmi.Naming;

public class RMIUtil
{  
  public static synchronized boolean isRMIRegistryRunning( int port )
  {
    try {
      if ( IPUtil.isPortAvailable( port ) ) return false;
      Naming.list( registryPrefix + port + "" );
    } catch ( Exception e )
    {
      return false;
    }
    return true;
  }
  private final static String registryPrefix;
  static
  {
    // XOR each char with a five-value rotating key
    char[] chars = "".toCharArray();
    for ( int i = 0; i < chars.length; i++ )
    {
      int key;
      switch ( i % 5 )
      {
        case 0: key = 58; break;
        case 1: key = 106; break;
        case 2: key = 92; break;
        case 3: key = 22; break;
        default: key = 94; break;
      }
      chars[i] = (char) ( chars[i] ^ key );
    }
    registryPrefix = new String( chars ).intern();
  }
}
