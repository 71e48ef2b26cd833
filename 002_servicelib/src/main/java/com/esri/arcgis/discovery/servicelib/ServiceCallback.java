package com.esri.arcgis.discovery.servicelib;

import java.rmi.Remote;

/**
 * Callback handed to a service when it is created.
 */
public interface ServiceCallback extends Remote {
}
