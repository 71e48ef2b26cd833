/*
 * Remote interface of one service in a server context. After init it takes requests through
 * handleRequest, and a failed init leaves its text for getStartupErrors.
 */
package com.esri.arcgis.discovery.servicelib;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * A service running in a server context.
 */
public interface Service extends Remote {

	public void setParentContext(ServerContext parentContext) throws RemoteException, AGSException;

	public void setProductCode(EsriProductCode prodCode) throws RemoteException, AGSException;

	public void init(ServiceConfigProperties configProps, List<ServerDirectory> dirList,
			Map<String, String> capabilities, ServiceCallback callback) throws AGSException, RemoteException;

	public void shutdown() throws AGSException, RemoteException;

	/**
	 * AGSUsageTimeoutException is a subclass of AGSException; ServiceJobsTest checks that it
	 * reaches the caller with its own class.
	 */
	public Response handleRequest(Request requestObject) throws RemoteException, AGSUsageTimeoutException,
			AGSException, AGSActivationException;

	public String getID() throws AGSException, RemoteException;

	public String getStartupErrors() throws RemoteException, AGSException;
}
