package com.esri.arcgis.discovery;

/**
 * Version information for ArcGIS Discovery module. 
 *
 */
public final class Version {

	public static final int MAJOR_VERSION = 10;   // major version
	public static final int MINOR_VERSION = 4;		// minor version
	public static final int REVISION = 1;				// revision
	public static final int BUILD_NUMBER= 5686;		// build number
	public static final String VERSION 	= "";		// version description
	private static final String[] messages;	// readable summary message
	public static final String BUILD = String.valueOf(BUILD_NUMBER);
	public static final String RELEASE_VERSION = VERSION;
	
	private Version() {
		// never instantiated. 
	}
	
	/**
	 * Entry point for running version info. 
	 * @param args
	 */
	public static void main(String[] args) {
		System.out.println(messages[0]);
		System.out.println(messages[1] + BUILD);
	}
	
	static {
		String[] strs = new String[2];
		strs[0] = "";
		strs[1] = "";
		messages = strs;
	}
}
