package com.esri.arcgis.discovery.servicelib;

import com.esri.arcgis.discovery.servicelib.impl.RemoteServerContext;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.Arrays;

/**
 * What a server-context process is started with: its executable names, its class path and
 * the location of its implementation.
 */
public class ServerContextFactory {

	/** Executable of a server-context process on Windows. */
	public static final String ARCSOC_EXE_WIN = "servercontext.exe";
	public static final String ARCSOC_EXE_WIN_11 = "servercontext11.exe";

	/** Executable of a server-context process on Linux. */
	public static final String ARCSOC_EXE_LINUX = "servercontext";
	public static final String ARCSOC_EXE_LINUX_11 = "servercontext11";

	/**
	 * Class path of a server-context process: the jars of the framework folder.
	 * 
	 * @param wildcard
	 *            true for the folder's wildcard entry (all its jars), false for every jar named in turn
	 */
	public static String buildServerContextClasspath(boolean wildcard) {
		File frameworkDir = new File(PathFinder.getFrameworkDir());
		if (wildcard) {
			return new File(frameworkDir, "*").getAbsolutePath();
		}
		File[] jars = frameworkDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".jar");
			}
		});
		StringBuilder classpath = new StringBuilder();
		if (jars != null) {
			Arrays.sort(jars);
			for (File jar : jars) {
				if (classpath.length() > 0) {
					classpath.append(File.pathSeparator);
				}
				classpath.append(jar.getAbsolutePath());
			}
		}
		return classpath.toString();
	}

	/**
	 * File URL of the jar (or class folder) that holds RemoteServerContext.
	 */
	public static String getServerImplFileURL() throws Exception {
		URL location = RemoteServerContext.class.getProtectionDomain().getCodeSource().getLocation();
		return new File(location.toURI()).toURI().toString();
	}
}
