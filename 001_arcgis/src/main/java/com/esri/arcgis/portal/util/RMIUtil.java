package com.esri.arcgis.portal.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.Naming;
import java.util.Properties;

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

  private final static String RMI_PROPERTIES_FILE = "rmi.properties";
  private final static String SECURITY_POLICY_FILE = "security.policy";

  /**
   * @return the properties of the RMI properties file in etcDir; empty when there is no such file
   */
  public static synchronized Properties readRMIProperties( String etcDir ) throws IOException
  {
    Properties props = new Properties();
    File file = new File( etcDir, RMI_PROPERTIES_FILE );
    if ( file.exists() )
    {
      try ( InputStream in = new FileInputStream( file ) )
      {
        props.load( in );
      }
    }
    return props;
  }

  /**
   * Stores the port under key in the RMI properties file in etcDir, keeping its other entries.
   */
  public static synchronized void writePortToRMIProperties( String key, int port, String etcDir ) throws IOException
  {
    Properties props = readRMIProperties( etcDir );
    props.setProperty( key, String.valueOf( port ) );
    try ( OutputStream out = new FileOutputStream( new File( etcDir, RMI_PROPERTIES_FILE ) ) )
    {
      props.store( out, null );
    }
  }

  /**
   * @return the file URL of the security policy file in etcDir (a relative etcDir is taken under homeDir)
   */
  public static String getArcSOCSecurityPolicyFileURL( String homeDir, String etcDir )
  {
    File etc = new File( etcDir );
    if ( !etc.isAbsolute() ) etc = new File( homeDir, etcDir );
    return new File( etc, SECURITY_POLICY_FILE ).toURI().toString();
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
