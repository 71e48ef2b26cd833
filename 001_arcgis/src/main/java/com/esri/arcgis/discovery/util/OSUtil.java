/*
 * Tells whether the JVM reports a Windows operating system.
 */
package com.esri.arcgis.discovery.util;

import java.util.Locale;

public class OSUtil {

	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase(Locale.ENGLISH).startsWith("windows");
	}
}
