package com.esri.arcgis.discovery.servicelib;

/**
 * Thrown when a request ran past its usage time.
 */
public class AGSUsageTimeoutException extends AGSException {

	private static final long serialVersionUID = 1L;

	public AGSUsageTimeoutException(String message) {
		super(message);
	}
}
