package com.esri.arcgis.discovery;

import java.io.Serializable;

/**
 * Response abstract class: what a service gives back for a Request.
 * 
 * It is extended by WebResponse.
 */
public abstract class Response implements Serializable {

	private static final long serialVersionUID = 1L;
}
