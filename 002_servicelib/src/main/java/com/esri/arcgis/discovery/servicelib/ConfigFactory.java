/*
 * Remote interface of a service type's own config factory, reached over RMI, so every call can
 * also fail with RemoteException. ConfigFactoryImpl loads an implementation by class name and
 * calls setProductCode and then init on it. After that it forwards each lifecycle call one to one,
 * reaching shutdown through its own cleanup.
 */
package com.esri.arcgis.discovery.servicelib;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * Config factory of a service type: called along a service's lifecycle.
 */
public interface ConfigFactory extends Remote {

	public void setProductCode(EsriProductCode productCode) throws RemoteException, AGSException;

	public void init(String serviceFolder, String serviceName, String serviceType, String cfClsid,
			List<ServerDirectory> serverDirs, Map<String, String> logTokens) throws AGSException, RemoteException;

	/**
	 * Returns the service directory map to keep; RecordingFactory in the tests returns a changed
	 * copy rather than editing the map it gets.
	 */
	public Map<String, String> onAdd(Map<String, String> serviceDir) throws AGSException, RemoteException;

	public void onRemove(ServiceConfigProperties props) throws AGSException, RemoteException;

	public void beforeStart(ServiceConfigProperties props) throws AGSException, RemoteException;

	public void onStart(ServiceConfigProperties props) throws AGSException, RemoteException;

	public Map<String, String> onRename(Map<String, String> serviceDescription) throws AGSException, RemoteException;

	public void test() throws AGSException, RemoteException;

	public void beforeStop(ServiceConfigProperties props) throws AGSException, RemoteException;

	public void onStop(ServiceConfigProperties props) throws AGSException, RemoteException;

	public void shutdown() throws AGSException, RemoteException;
}
