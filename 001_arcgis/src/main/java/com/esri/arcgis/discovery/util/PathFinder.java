package com.esri.arcgis.discovery.util;

import java.io.File;

/**
 * Folders of the library, all under one home folder that the system property
 * {@code discovery.home} names (the working directory when it is not set).
 */
public class PathFinder {

	private static final String HOME_PROPERTY = "discovery.home";

	public static String getArcGISHomeDir() {
		return new File(System.getProperty(HOME_PROPERTY, ".")).getAbsolutePath();
	}

	public static String getEtcDir(boolean create) {
		return dir("etc", create);
	}

	public static String getPidsDir(boolean create) {
		return dir("pids", create);
	}

	public static String getFrameworkDir() {
		return dir("framework", false);
	}

	public static String getDefaultLogHomeDir() {
		return dir("logs", false);
	}

	public static String getDefaultStatsDir() {
		return dir("statistics", false);
	}

	private static String dir(String name, boolean create) {
		File dir = new File(getArcGISHomeDir(), name);
		if (create) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}
}
