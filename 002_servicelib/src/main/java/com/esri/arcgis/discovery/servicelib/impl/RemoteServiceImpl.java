/*
 * Exposes one ServiceImpl over RMI; the object is exported as soon as it is constructed.
 * RemoteServerContext sets the product code, calls init and then sets the parent context, in that
 * order. init gives the ServiceImpl a fresh random UUID string together with that product code, so
 * a code set after init is not used. shutdown cleans up the ServiceImpl and then removes this
 * object from its parent context under its ID.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.servicelib.AGSActivationException;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.AGSUsageTimeoutException;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerContext;
import com.esri.arcgis.discovery.servicelib.ServerDirectory;
import com.esri.arcgis.discovery.servicelib.Service;
import com.esri.arcgis.discovery.servicelib.ServiceCallback;
import com.esri.arcgis.discovery.servicelib.ServiceConfigProperties;
import com.esri.arcgis.discovery.util.Args;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Remote object wrapping a ServiceImpl
 */
public class RemoteServiceImpl extends UnicastRemoteObject implements Service {

    private static final long serialVersionUID = 1L;
    private ServiceImpl serviceImpl;
    private EsriProductCode productCode = EsriProductCode.SERVER;
    /**
     * Stays null unless setParentContext is called; shutdown then skips removal.
     */
    private ServerContext parentContext = null;

    public RemoteServiceImpl() throws RemoteException {
        serviceImpl = new ServiceImpl();
    }

    @Override
    public void setParentContext(ServerContext parentContext) throws RemoteException, AGSException {
        this.parentContext = parentContext;
    }

    @Override
    public void setProductCode(EsriProductCode prodCode) throws RemoteException, AGSException {
        Args.checkForNull(new Object[]{prodCode});
        this.productCode = prodCode;
    }

    @Override
    public void init(ServiceConfigProperties configProps, List<ServerDirectory> dirList, Map<String, String> capabilities,
            ServiceCallback callback) throws AGSException, RemoteException {

        try {
            // Each call generates a new random UUID; any exception, checked or not, is wrapped in
            // AGSException.
            serviceImpl.init(UUID.randomUUID().toString(), configProps, capabilities, dirList, this.productCode, callback);
        } catch (Exception e1) {
            throw new AGSException(e1);
        }
    }

    @Override
    public void shutdown() throws AGSException, RemoteException {
        try {

            serviceImpl.cleanup();
            // Removal happens only after cleanup succeeds; a cleanup failure leaves the entry in
            // the parent's map.
            if(this.parentContext != null){
                this.parentContext.removeObject(this.getID());
            }
        } catch (Exception e1) {
            throw new AGSException(e1);
        }
        // Reached only when cleanup and removal did not throw.
        System.gc();
    }

    @Override
    public Response handleRequest(Request requestObject) throws AGSUsageTimeoutException, AGSException,
            AGSActivationException {
        try {
            return serviceImpl.handleRequest(requestObject);
        } catch (AGSUsageTimeoutException e) {
            // Timeout and activation exceptions are rethrown unchanged so callers can tell them
            // apart; every other exception, runtime ones included, becomes AGSException.
            throw e;
        } catch (AGSActivationException e) {
            throw e;
        } catch (Exception e) {
            throw new AGSException(e);
        }
    }

    @Override
    public String getID() throws AGSException, RemoteException {
        return serviceImpl.getServiceIdentifier();
    }

    @Override
    public String getStartupErrors() throws RemoteException, AGSException {
        return serviceImpl.getStartupErrors();
    }
}// end of RemoteServiceImpl class
