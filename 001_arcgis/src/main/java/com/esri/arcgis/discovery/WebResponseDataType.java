package com.esri.arcgis.discovery;

/**
 * Data type of a WebResponse's bytes.
 */
public enum WebResponseDataType {
	TEXT,
	BINARY
}
