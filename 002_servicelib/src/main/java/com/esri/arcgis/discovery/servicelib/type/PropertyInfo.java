package com.esri.arcgis.discovery.servicelib.type;

/**
 * Value of an object property of a TypeInfo.
 */
public class PropertyInfo {
}
