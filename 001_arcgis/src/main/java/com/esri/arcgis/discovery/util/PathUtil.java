package com.esri.arcgis.discovery.util;

import java.io.File;

public class PathUtil {

	/**
	 * @return the path with each separator turned into this platform's
	 */
	public static String toNativePath(String path) {
		return path.replace('\\', '/').replace('/', File.separatorChar);
	}
}
