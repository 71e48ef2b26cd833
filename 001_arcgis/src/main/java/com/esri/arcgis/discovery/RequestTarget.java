package com.esri.arcgis.discovery;

import java.io.Serializable;

/**
 * Target of a request. Every Request has one.
 */
public class RequestTarget implements Serializable {

	private static final long serialVersionUID = 1L;
}
