/*
 * Hosts the service objects, config factories and utility objects of one activatable RMI process,
 * and ends that process once its reservations are released. Callers set the context id and call
 * init once. Capacity is then claimed with reserveCapacity and returned with release. Each created
 * object is kept in the services map until removeObject drops it or shutdownServices shuts it
 * down. When the reservation count falls to zero, every tracked object is shut down. If the
 * context is also disabled, the pid file is deleted and a daemon ShutdownThread calls unreferenced
 * after five seconds, which unregisters the activation, unexports the object and exits the JVM.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.AGSCapacityException;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.ConfigFactory;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerDirectory;
import com.esri.arcgis.discovery.servicelib.Service;
import com.esri.arcgis.discovery.servicelib.ServiceCallback;
import com.esri.arcgis.discovery.servicelib.ServiceConfigProperties;
import com.esri.arcgis.discovery.servicelib.UtilityObject;
import com.esri.arcgis.discovery.util.Args;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ProcessUtil;

import java.rmi.MarshalledObject;
import java.rmi.RemoteException;
import java.rmi.activation.Activatable;
import java.rmi.activation.ActivationID;
import java.rmi.server.Unreferenced;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * RemoteServerContext implementation to be activatable
 */
public class RemoteServerContext extends Activatable implements ServerContext, Unreferenced {

	private static final long serialVersionUID = 1L;
	/**
	 * ShutdownThread multiplies this by 1000L, so it waits 5000 ms before calling unreferenced.
	 */
	private static final long shutdownDelay = 5L; // in seconds
	private volatile Boolean initialized = false;
	/**
	 * Stays 1 unless init gets a positive value; reserveCapacity stops granting reservations once
	 * reservedCount equals it.
	 */
	private volatile Integer maxObjects = 1; // by default, only one object per process
	private volatile Integer objectCount = 0;
	private volatile String contextId = "";
	/**
	 * Keys are a service's getID, a config factory's hash code as a string, or a utility object's
	 * getID; the map is concurrent so entries can be removed while shutdownServices iterates it.
	 */
	private Map<String, Object> services = new ConcurrentHashMap<String, Object>(); // id, object
	/**
	 * Counts outstanding reserveCapacity grants; release decrements it and acts when it reaches
	 * zero or below.
	 */
	private AtomicInteger reservedCount = new AtomicInteger(0);
	private EsriProductCode productCode = EsriProductCode.SERVER;
    private final static String firstConstant = decode("");
    private final static String secondConstant = decode("");
    private final static String thirdConstant = decode("");
	/**
	 * Pause length in debug mode: 30000 ms, that is 30 seconds, unless a system property supplies
	 * another value.
	 */
	private static final int defaultSleepMillis = 30000;
	private static final Logger logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(),
	        PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

	/**
	 * Activation constructor; port 0 exports the object on an anonymous port.
	 */
	public RemoteServerContext(ActivationID id, MarshalledObject<Object> data) throws RemoteException {
		super(id, 0);
		try {
			// Pid file failures are swallowed so activation still succeeds without the file.
			ProcessUtil.writePidFile(null, PathFinder.getPidsDir(false));
		} catch (Exception ignored) { }
	}

	@Override
	public void setProductCode(EsriProductCode prodCode) throws AGSException, RemoteException {
		Args.checkForNull(new Object[]{prodCode});
		// Every RemoteServiceImpl later made by createService receives this code before its init.
		this.productCode = prodCode;
	}

	@Override
	public void init(int maxObjects) throws AGSException, RemoteException {

		// A second call throws SOC_IS_INITIALIZED whatever its argument.
		synchronized(initialized) {
			if (this.initialized) {
				throw new AGSException(ServiceLibLogCode.SOC_IS_INITIALIZED.message());
			}
			this.initialized = true;
			// A zero or negative limit keeps the default: init(0) leaves 1 reservation allowed,
			// init(4) allows 4.
			if (maxObjects > 0) {
				this.maxObjects = maxObjects;
			}
		}
	}

	/**
	 * Gates the three create methods and reserveCapacity, and decides in release whether the
	 * process exits.
	 */
	private volatile boolean enabled = true;

	@Override
	public void enable(boolean bFlag) throws AGSException, RemoteException {
		this.enabled = bFlag;
	}

	@Override
	public boolean isEnabled() throws AGSException, RemoteException {
		return this.enabled;
	}

	@Override
	public String getContextID() throws AGSException, RemoteException {
		return this.contextId;
	}


	@Override
	public void setContextID(String contextID) throws AGSException, RemoteException {
		synchronized (contextId) {
			// The id can be set only once: after setContextID("a"), a further call throws
			// SOC_NAME_ALREADY_SET, but setting "" leaves it settable.
			if(!this.contextId.equals("")){
				throw new AGSException(ServiceLibLogCode.SOC_NAME_ALREADY_SET.message());
			}
			this.contextId = contextID;
		}
	}

    @Override
	public Service createService(ServiceConfigProperties serviceConfigProperties, List<ServerDirectory> directoryList,
			Map<String, String> keyValuePairs, ServiceCallback serviceCallback) throws AGSCapacityException,
			AGSException, RemoteException {

		// A disabled context refuses before any object is built.
		if (!this.enabled) {
			throw new AGSCapacityException(ServiceLibLogCode.CONTEXT_DISABLED.message());
		}

		// Writes debug message to help with debugging service objects. These
		   // messages are only written if either of the two system properties is set.
		 boolean bDebug = System.getProperty(lookupStrings[9]) == null ? false : true;
		 boolean bVerbose = System.getProperty(lookupStrings[2]) == null ? false : true;

		 // The debug message is built only when either property is set; verbose mode adds another
		 // property's value, and debug mode also pauses this call.
		 if (bDebug || bVerbose) {
		     String debugMessage = lookupStrings[14];

		     debugMessage += lookupStrings[11] + serviceConfigProperties.getServiceName() +
		             "" + serviceConfigProperties.getServiceType() +
		             lookupStrings[7] + ProcessUtil.getProcessID() +
		             lookupStrings[12];

		     // An empty extension list appends one fixed text; otherwise the list is appended in
		     // its toString form, such as [a, b].
		     if (Arrays.asList(serviceConfigProperties.getAllExtensionNames()).size() == 0) {
		         debugMessage += lookupStrings[15];
		     }
		     else {
		         debugMessage += lookupStrings[16] + Arrays.asList(serviceConfigProperties.getAllExtensionNames()) + lookupStrings[17];
		     }

		     // Show more details if verbose is enabled
		     if (bVerbose) {
		         debugMessage += lookupStrings[8] + System.getProperty(lookupStrings[13]) + lookupStrings[10];
		     }

		     int iSleepMillis = defaultSleepMillis;

		     if (bDebug) {
		         if (System.getProperty(lookupStrings[5]) != null) {
		             // A value that is not an integer makes parseInt throw NumberFormatException
		             // out of createService.
		             iSleepMillis = Integer.parseInt(System.getProperty(lookupStrings[3]));
		         }
		         debugMessage += lookupStrings[4] + iSleepMillis + lookupStrings[6];
		     }

		     logger.log(Level.VERBOSE, ServiceLibLogCode.SO_INSTANCE_DEBUG_INFO.params(debugMessage), new String[0]);

		     if (bDebug) {
		         try {
		             // Blocks the creating thread so the process can be inspected before the
		             // service exists; an interrupt only logs and creation carries on.
		             Thread.sleep(iSleepMillis);
		         } catch (InterruptedException e) {
		             logger.debug(e.getMessage());
		         }
		     }
		     logger.log(Level.VERBOSE, ServiceLibLogCode.SO_INSTANCE_RESUMING.params(serviceConfigProperties.getServiceName(), serviceConfigProperties.getServiceType()), new String[0]);
		 }

		 // The product code must be set before init, because init hands it to the wrapped
		 // ServiceImpl.
		 RemoteServiceImpl remoteServiceImpl = new RemoteServiceImpl();
		 remoteServiceImpl.setProductCode(this.productCode);
		 remoteServiceImpl.init(serviceConfigProperties, directoryList, keyValuePairs, serviceCallback);
		 // Lets the service call removeObject on this context when it shuts down.
		 remoteServiceImpl.setParentContext(this);
		synchronized(this.services) {
			// The key is the ID the service reports, so removeObject with that ID later finds it.
			String uuid = remoteServiceImpl.getID();
			this.services.put(uuid, remoteServiceImpl);
		}
		return remoteServiceImpl;
	}


	@Override
	public ConfigFactory createConfigFactory(String folderName, String serviceName,
			String serviceType, String cfCLSID, List<ServerDirectory> directoryList,
			Map<String, String> keyValuePairs) throws RemoteException, AGSCapacityException, AGSException {

		if (!this.enabled) {
			throw new AGSCapacityException(ServiceLibLogCode.CONTEXT_DISABLED.message());
		}

		RemoteConfigFactoryImpl remoteConfigFactoryImpl = new RemoteConfigFactoryImpl();
		remoteConfigFactoryImpl.init(folderName, serviceName, serviceType, cfCLSID, directoryList,
				keyValuePairs);
		synchronized(this.services) {
			// Keyed by hash code; a new factory whose key is already present replaces the earlier
			// entry.
			this.services.put(String.valueOf(remoteConfigFactoryImpl.hashCode()), remoteConfigFactoryImpl);
		}
		return remoteConfigFactoryImpl;
	}

	@Override
	public UtilityObject createUtilityObject(String objectToCreate, Map<String, String> objectProperties)
			throws RemoteException, AGSCapacityException, AGSException {

	     if (!this.enabled) {
	            throw new AGSCapacityException(ServiceLibLogCode.CONTEXT_DISABLED.message());
	      }

	     Class<?> objectClass;
	     try {
	        // Passing false loads the class without running its static initializers; a failed
	        // lookup is wrapped in AGSException.
	        objectClass = Class.forName(objectToCreate, false, RemoteServerContext.class.getClassLoader());
	     } catch (Exception ex) {
	        throw new AGSException(ex);
	     }

	     // The type is checked before any instance is made, so no constructor runs for a class
	     // that is not a UtilityObject.
	     if (!UtilityObject.class.isAssignableFrom(objectClass)) {
	         throw (new AGSException(ServiceLibLogCode.INTERFACE_NOT_IMPL.params(objectToCreate).message()));
	     }

	     Object objectCreated;
	     try {
	        // Needs a public no-argument constructor; any failure is wrapped in AGSException.
	        objectCreated = objectClass.newInstance();
	     } catch (Exception ex) {
	        throw new AGSException(ex);
	     }

	     UtilityObject srvObj = (UtilityObject) objectCreated;
	     srvObj.init(objectProperties);
	     synchronized(this.services) {
	         this.services.put(srvObj.getID(), srvObj);
	     }
	     return srvObj;
	}

    @Override
    public synchronized boolean reserveCapacity() throws AGSException, RemoteException {
        // Synchronized, so the check and increment are one step with respect to other
        // reserveCapacity callers. With maxObjects 2, the first two calls return true and the
        // third returns false.
        if (this.isEnabled() && !(this.reservedCount.intValue() == this.maxObjects.intValue())) {
             this.reservedCount.incrementAndGet();
             return true;
        }
        return false;
    }

    @Override
	public void release() throws AGSException, RemoteException {
		try {
			int i = this.reservedCount.decrementAndGet();

			// With two reservations, the first release only logs the remaining count; the second
			// reaches 0 and shuts every tracked object down.
			if (i <= 0) {
				try {
					// Shutdown errors are ignored so the count and the exit decision still go
					// ahead.
					this.shutdownServices();
				} catch (Exception e) { // clean up
				}

				// An enabled context keeps its process alive for later reservations.
				if (this.isEnabled()) {
					return;
				}

				logger.debug(lookupStrings[1]);
				ProcessUtil.deletePidFile(PathFinder.getPidsDir(false));

				// Unregisters and exits after a short delay
				ShutdownThread shutdownThread = new ShutdownThread();
				shutdownThread.start();

			 } else {
				 logger.debug(lookupStrings[0] + this.reservedCount);
			 }

		} catch (Exception ex) {
			// Any failure, including one while starting the thread, reaches the caller as
			// AGSException.
			throw new AGSException(ex);
		}
	}

	 @Override
	 public void unreferenced() {
	     // Runs when the RMI runtime finds no remote references, and from ShutdownThread.
	     // Unregister and unexport failures are ignored, so the JVM always exits with status 0.
	     ProcessUtil.deletePidFile(PathFinder.getPidsDir(false));

	    try {
	        Activatable.unregister(super.getID());
	        Activatable.unexportObject(this, true);
	    } catch (Exception e) {
		}

	    System.exit(0);
	 }

	 /**
	  * To shutdown every object under this server context
	  * @throws Exception
	  */
	 private void shutdownServices() throws Exception {
		synchronized (this.services) {
			// Each object is shut down by the interfaces it implements. The first exception stops
			// the loop and propagates, leaving later objects running. A RemoteServiceImpl removes
			// itself from this map during the loop, which ConcurrentHashMap iteration tolerates.
			for (Object needCleanUp : services.values()) {
				try {
					if (needCleanUp instanceof Service) {
						((Service) needCleanUp).shutdown();
					}
				} catch (Exception e1) {
					throw e1;
				} try {
					if (needCleanUp instanceof UtilityObject) {
						((UtilityObject) needCleanUp).shutdown();
					}
				} catch (Exception e2) {
					throw e2;
				} try {
					if (needCleanUp instanceof ConfigFactory) {
						((ConfigFactory) needCleanUp).shutdown();
					}
				} catch (Exception e3) {
					throw e3;
				}
			}
		}
	 }

	@Override
	public void terminate() throws AGSException, RemoteException {
	    // Unlike release, this deletes the pid file and starts the exit thread even when the
	    // context is enabled.
	    this.release();
	    ProcessUtil.deletePidFile(PathFinder.getPidsDir(false));
	    new ShutdownThread().start();
	}

	@Override
	public void removeObject(String objectKey) throws RemoteException {
	    // An unknown key is a no-op.
	    this.services.remove(objectKey);
	}

	/**
	 * As a daemon it does not hold the JVM open, and the finally block calls unreferenced even if
	 * the sleep is interrupted.
	 */
	private class ShutdownThread extends Thread {
		private static final String threadName = decodeThreadName("");

		private ShutdownThread() {
			super.setName(threadName);
			super.setDaemon(true);
		}

		@Override
		public void run() {
			try {
				Thread.sleep((shutdownDelay * 1000L));
		   	} catch (Exception e) {
		   	} finally {
				unreferenced();
			}
		}
	}

    // XORs every character with a five-step repeating mask
    private static String decode(String encoded) {
        // The mask is picked by index modulo 5, so index 7 uses 7 % 5 = 2, mask 101. XOR is its
        // own inverse, so applying this twice gives back the input. The result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0: mask = 6; break;
                case 1: mask = 96; break;
                case 2: mask = 101; break;
                case 3: mask = 121; break;
                default: mask = 107; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    // Same scheme as decode, with the thread name's own mask
    private static String decodeThreadName(String encoded) {
        // Index 3 uses mask 2 and index 8 (8 % 5 = 3) also uses mask 2.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0: mask = 103; break;
                case 1: mask = 65; break;
                case 2: mask = 22; break;
                case 3: mask = 2; break;
                default: mask = 62; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Eighteen entries, read by index in createService and release; they are built at class
     * initialization, before any instance method can run.
     */
    private static final String[] lookupStrings = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };
} // end of RemoteServerContext class
