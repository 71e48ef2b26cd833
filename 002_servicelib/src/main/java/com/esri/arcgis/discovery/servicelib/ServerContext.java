/*
 * Remote interface of a server-context process, so every call may fail with RemoteException. The
 * create methods may refuse with AGSCapacityException when the context cannot take another object,
 * and reserveCapacity answers with a boolean.
 */
package com.esri.arcgis.discovery.servicelib;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * A server-context process: creates services, config factories and utility objects.
 */
public interface ServerContext extends Remote {

	public void setProductCode(EsriProductCode prodCode) throws AGSException, RemoteException;

	public void init(int maxObjects) throws AGSException, RemoteException;

	public void enable(boolean bFlag) throws AGSException, RemoteException;

	public boolean isEnabled() throws AGSException, RemoteException;

	public String getContextID() throws AGSException, RemoteException;

	public void setContextID(String contextID) throws AGSException, RemoteException;

	/**
	 * Hands the new service its configuration, server directories, key-value pairs and callback;
	 * Service.init takes the same four values.
	 */
	public Service createService(ServiceConfigProperties serviceConfigProperties, List<ServerDirectory> directoryList,
			Map<String, String> keyValuePairs, ServiceCallback serviceCallback) throws AGSCapacityException,
			AGSException, RemoteException;

	public ConfigFactory createConfigFactory(String folderName, String serviceName, String serviceType,
			String cfCLSID, List<ServerDirectory> directoryList, Map<String, String> keyValuePairs)
			throws RemoteException, AGSCapacityException, AGSException;

	public UtilityObject createUtilityObject(String objectToCreate, Map<String, String> objectProperties)
			throws RemoteException, AGSCapacityException, AGSException;

	public boolean reserveCapacity() throws AGSException, RemoteException;

	public void release() throws AGSException, RemoteException;

	public void terminate() throws AGSException, RemoteException;

	/**
	 * In ServiceJobsTest, shutting down a RemoteServiceImpl calls this on its parent context with
	 * the service's getID value as the key.
	 */
	public void removeObject(String objectKey) throws RemoteException;
}
