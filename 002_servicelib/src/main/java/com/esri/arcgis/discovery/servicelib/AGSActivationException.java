package com.esri.arcgis.discovery.servicelib;

/**
 * Thrown when no instance can be activated.
 */
public class AGSActivationException extends AGSException {

	private static final long serialVersionUID = 1L;

	public AGSActivationException(String message) {
		super(message);
	}
}
