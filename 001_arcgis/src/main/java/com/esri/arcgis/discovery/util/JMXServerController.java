package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.logging.impl.LogServiceLoader;
import com.esri.arcgis.portal.util.IPUtil;
import com.esri.arcgis.portal.util.RMIUtil;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * Starts and stops the JMX connector server and keeps one cached JMX client connection per etc directory.
 */
public class JMXServerController 
{
  // Cached connections to the JMX server, keyed by etc directory
  private static final Map<String, JMXConnector> connectorCache = new ConcurrentHashMap<String, JMXConnector>();

  private static final String placeholderText;

  private static final String[] stringTable;

  // Default port for the registry
  private static final int defaultPort = 6099;

  private Registry registry = null;
  private JMXConnectorServer connectorServer = null;
  
  // This method starts the JMX server.
  public void start(final String etcDir) 
  {
    try
    {
      // Start the registry and get a reference to it
      ensureRegistry(choosePort(etcDir));
      
      // Create the JMX Service URL to bind the JMX server to
      final JMXServiceURL serviceURL = buildServiceUrl(etcDir);
      // Setup the JMX server
      MBeanServer server = ManagementFactory.getPlatformMBeanServer();
      Map<String,?> environment = new HashMap<String, Object>();
      ((Map)environment).put(stringTable[9], new JMXCredentialHandler(true, etcDir));
      // Get the JMX server connector for the above parms
      this.connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(serviceURL, environment, server);
      // Start it up      
      connectorServer.start();
    } 
    catch (final Exception ex)
    {
      throw new RuntimeException(stringTable[8], ex);
    }
    
  }
  
  // This method stops the JMX server.
  public void stop() throws Exception
  {
    try 
    {
      if (connectorServer != null)
        connectorServer.stop();
    }
    catch (final Exception ex) 
    {
        throw ex;
    }
  }
  
  // Creates the LogService.
  public void createLogService(final LogConfig logConfig, final String logConfigFilePath, final String defaultLogHomeDir, final String defaultStatsDir) throws Exception
  {
    LogServiceLoader.createLogService(logConfig, logConfigFilePath, defaultLogHomeDir, defaultStatsDir, IPUtil.getFQLocalHost());
  }
  
  // Destroys the LogService.
  public void destroyLogService(final String etcDir) throws Exception
  {
    LogServiceLoader.destroyLogService(etcDir);
  }
  
  public static synchronized JMXConnector getJMXConnector(final String etcDir)
  {
    JMXConnector retVal = null;

    try 
    {
      // See if we already have it in the cache
      if (connectorCache.containsKey(etcDir)) 
      {
        // Get the cached connector
        retVal = connectorCache.get(etcDir);

        // Make sure it's still good to use
        try 
        {
          if (retVal.getConnectionId() != null)
            return retVal;
        } 
        catch (final Exception ex) 
        {
          // Close the connection from our side if it's not dead already
          try 
          {
            retVal.close();
          } 
          catch (final IOException ex1) 
          {} // ignore
          
          // Drop it from the cache and log it
          connectorCache.remove(etcDir); 
          System.out.println(new Date() + stringTable[12] + ex.getMessage() + " " +  ProcessUtil.getProcessID() + "" + Thread.currentThread().getId());
        }
      }

      // If we made it here, then we need to create a new one           
      // Create the JMX Service URL to connect to
      final JMXServiceURL serviceURL = buildServiceUrl(etcDir);
      
      // Create the environment that we'll use to create the client connection with
      Map<String, Object> environment = new HashMap<String, Object>();
      JMXCredentialHandler credentials = new JMXCredentialHandler(false, etcDir);
      ((Map)environment).put(stringTable[13], credentials.getCredentials());
      // Set the timeout
      environment.put(stringTable[10], new Long(10000));

      // Create the connection
      retVal = JMXConnectorFactory.connect(serviceURL, environment);
      // Put it in our cache
      connectorCache.put(etcDir, retVal);
      // Return it
      return retVal;
    }
    catch (final Exception ex)
    {
      // Log
      System.out.println(new Date() + stringTable[11] + ex.getMessage() + ProcessUtil.getProcessID() + "" + Thread.currentThread().getId());
      return null;
    }

  }
  
  private static JMXServiceURL buildServiceUrl(final String etcDir) throws Exception 
  {
    final JMXServiceURL url = new JMXServiceURL(stringTable[3] + readPortProperty(etcDir) + stringTable[4]);
    return url;
  }
  
  private static int readPortProperty(final String etcDir) throws Exception 
  {
    try 
    {
      final Properties props = RMIUtil.readRMIProperties(etcDir);
      
      if (props.containsKey(stringTable[6]))
        return  (new Integer(props.getProperty(stringTable[7]))).intValue();
      else
        throw new Exception(stringTable[5]);
    }
    catch (final Exception ex)
    {
      throw ex;
    }
  }
  
  private void ensureRegistry(int port) throws Exception
  {
      try 
      {
        // Try to get an existing Registry first
        this.registry = LocateRegistry.getRegistry(port);
        // Try to use it; this fails if no registry is running on that port
        this.registry.list();
      } 
      catch (RemoteException ex) 
      {
        this.registry = LocateRegistry.createRegistry(port);
      }    
  }
  
  // This method returns the port over which the jmx remote invocation takes place.
  private static int choosePort(final String etcDir) throws Exception
  {

     boolean portUnknown = false;
     int port = defaultPort; // default
     final Properties props = RMIUtil.readRMIProperties(etcDir);
     
     // Get our port
     if (props.containsKey(stringTable[2]))
     {
       port =  (new Integer(props.getProperty(stringTable[0]))).intValue();
     }
     else
     {
       
       // No port stored yet, so the chosen one has to be written
       portUnknown = true;
     }
    
     // Move up until a free port is found
     while (!IPUtil.isPortAvailable(port))
     {
       // Adjust
       ++port;
       portUnknown = true;
     }
     
     try 
     {
       // Write the port when it is new or changed so that other components can pick it up
       if (portUnknown)
         RMIUtil.writePortToRMIProperties (stringTable[1], port, etcDir);
       
     }
     catch (final Exception ex) 
     {
       throw ex;
     }            
     
     return port;
     
  }
    
  /************************************************************************************
   * Decodes the placeholder text and the string table.
   ************************************************************************************/
  static
  {
    final String[] stringTable_ = new String[14];
    String[] currentTable = stringTable_;
    String decodedPlaceholder = null;
    String id = "";
    int position = 0;
    int versionPointer = 13;
    decode:
    for (;;)
    {
        char[] stringArray = id.toCharArray();
        int stringLength = stringArray.length;
        int keyIndex = 0;
        // Each character is XORed with a five-value key; the first character is always decoded
        do
        {
            int key;
            switch (keyIndex % 5)
            {
                case 0:
                    key = 49;
                    break;

                case 1:
                    key = 87;
                    break;

                case 2:
                    key = 35;
                    break;

                case 3:
                    key = 93;
                    break;

                default:
                    key = 67;
                    break;
            }

            stringArray[keyIndex] = (char)(stringArray[keyIndex] ^ key);
            ++keyIndex;
        }
        while (keyIndex < stringLength);

        String result = (new String(stringArray)).intern();
        switch (versionPointer)
        {
	case 0:
	    currentTable[position] = result;
	    currentTable = stringTable_;
	    position = 2;
	    id = "";
	    versionPointer = 1;
	    continue;

	case 1:
	    currentTable[position] = result;
	    currentTable = stringTable_;
	    position = 3;
	    id = "";
	    versionPointer = 2;
	    continue;

	case 2:
	    currentTable[position] = result;
	    currentTable = stringTable_;
	    position = 4;
	    id = "";
	    versionPointer = 3;
	    continue;

	case 3:
	    currentTable[position] = result;
	    currentTable = stringTable_;
	    position = 5;
	    id = "";
	    versionPointer = 4;
	    continue;

	case 4:
	    currentTable[position] = result;
	    currentTable = stringTable_;
	    position = 6;
	    id = "";
	    versionPointer = 5;
	    continue;

	case 5:
	    currentTable[position] = result;
	    currentTable = stringTable_;
	    position = 7;
	    id = "";
	    versionPointer = 6;
	    continue;

	case 6:
	    currentTable[position] = result;
	    currentTable = stringTable_;
	    position = 8;
	    id = "";
	    versionPointer = 7;
	    continue;

	case 7:
	    currentTable[position] = result;
	    currentTable = stringTable_;
	    position = 9;
	    id = "";
	    versionPointer = 8;
	    continue;

	case 8:
	    currentTable[position] = result;
	    currentTable = stringTable_;
	    position = 10;
	    id = "";
	    versionPointer = 9;
	    continue;

	case 9:
	    currentTable[position] = result;
	    currentTable = stringTable_;
	    position = 11;
	    id = "";
	    versionPointer = 10;
	    continue;

	case 10:
	    currentTable[position] = result;
	    currentTable = stringTable_;
	    position = 12;
	    id = "";
	    versionPointer = 11;
	    continue;

	case 11:
	    currentTable[position] = result;
	    currentTable = stringTable_;
	    position = 13;
	    id = "";
	    versionPointer = 12;
	    continue;

	case 12:
	    currentTable[position] = result;
	    break decode;

	case 13:
	    decodedPlaceholder = result;
	    id = "";
	    versionPointer = -1;
	    continue;

	default:
	    currentTable[position] = result;
	    currentTable = stringTable_;
	    position = 1;
	    id = "";
	    versionPointer = 0;
	    continue;
        }
    }
    placeholderText = decodedPlaceholder;
    stringTable = stringTable_;

  }

}
