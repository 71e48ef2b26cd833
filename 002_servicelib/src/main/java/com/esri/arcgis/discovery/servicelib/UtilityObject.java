package com.esri.arcgis.discovery.servicelib;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

public interface UtilityObject extends Remote {
	/**
	 * This method is called directly after instantiation of the parent class
	 * and provides the specific instance with a set of properties which are
	 * specific to the instance.
	 * 
	 * @param startProps
	 */
	public void init(Map<String, String> startProps) throws RemoteException, AGSException;

	/**
	 * Handles the stated request
	 * 
	 * @param request
	 * @throws AGSException 
	 * @throws AGSUsageTimeoutException 
	 * @throws RemoteException 
	 */
	public Response handleRequest(Request request) throws RemoteException, AGSUsageTimeoutException, AGSException;

	/**
	 * Returns the ID of the instance.
	 * 
	 * @return the instance ID
	 */
	public String getID() throws RemoteException, AGSException;

	/**
	 * Shuts down the server object
	 * 
	 * @throws RemoteException
	 * @throws AGSException 
	 */
	public void shutdown() throws RemoteException, AGSException;
}
