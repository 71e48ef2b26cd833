/*
 * Each service holds one server object, created by reflection in init, and each request goes
 * straight to that object's handleRequest. Init must succeed before handleRequest or cleanup,
 * since until then serverObject is null. A failed init keeps its error text in startupErrors and
 * rethrows the same exception.
 */
package com.esri.arcgis.discovery.servicelib.impl;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.servicelib.AGSException;
import com.esri.arcgis.discovery.servicelib.AGSUsageTimeoutException;
import com.esri.arcgis.discovery.servicelib.EsriProductCode;
import com.esri.arcgis.discovery.servicelib.ServerDirectory;
import com.esri.arcgis.discovery.servicelib.ServiceCallback;
import com.esri.arcgis.discovery.servicelib.ServiceConfigProperties;
import com.esri.arcgis.discovery.servicelib.UtilityObject;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * A service: holds the server object that the service's configuration names and hands requests to it.
 */
public class ServiceImpl {

    private String serviceId = null;
    private UtilityObject serverObject = null;
    private String startupErrors = null;

    /**
     * Creates the server object named by the configuration's server-object class and inits it with
     * the service properties. A failure is kept as the startup error text and thrown.
     */
    public void init(String id, ServiceConfigProperties configProps, Map<String, String> capabilities,
            List<ServerDirectory> dirList, EsriProductCode productCode, ServiceCallback callback) throws Exception {
        this.serviceId = id;
        try {
            String clsid = configProps.getServerObjectClsid();
            // Loaded by name with this class's loader; a name that cannot be found throws
            // ClassNotFoundException, which the catch below also records.
            Class<?> objectClass = Class.forName(clsid, false, ServiceImpl.class.getClassLoader());
            // Checked before construction, so a class such as String gives an AGSException whose
            // text holds the class name rather than a ClassCastException.
            if (!UtilityObject.class.isAssignableFrom(objectClass)) {
                throw new AGSException(ServiceLibLogCode.INTERFACE_NOT_IMPL.params(clsid).message());
            }
            UtilityObject srvObj = (UtilityObject) objectClass.getDeclaredConstructor().newInstance();
            srvObj.init(configProps.getServiceProperties());
            // Set only after the object's init returns, so a throwing init leaves serverObject
            // null.
            this.serverObject = srvObj;
        } catch (Exception e) {
            // Falls back to toString when the exception has no message, so after a failure the
            // startup error text is not null.
            this.startupErrors = e.getMessage() != null ? e.getMessage() : e.toString();
            throw e;
        }
    }

    public Response handleRequest(Request request) throws RemoteException, AGSUsageTimeoutException, AGSException {
        return serverObject.handleRequest(request);
    }

    public String getServiceIdentifier() {
        return serviceId;
    }

    public String getStartupErrors() {
        return startupErrors;
    }

    public void cleanup() throws RemoteException, AGSException {
        serverObject.shutdown();
    }
}
