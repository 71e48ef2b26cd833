package com.esri.arcgis.discovery.servicelib;

/**
 * Code of the product a server context, service or config factory runs for.
 */
public enum EsriProductCode {
	SERVER
}
