package com.esri.arcgis.discovery.servicelib;

/**
 * Error reported by a server context, a service or a config factory.
 */
public class AGSException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Read by TypeInfo.toXMLElement; stays 0. */
	public static int controlState = 0;

	public AGSException(String message) {
		super(message);
	}

	public AGSException(Throwable cause) {
		super(cause);
	}
}
