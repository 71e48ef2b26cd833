/*
 * Null-argument guards: each method throws NullPointerException when it finds a null reference,
 * and the named form puts paramName into the message.
 */
package com.esri.arcgis.discovery.util;

public class Args {
	public static void checkForNull(Object... objects) throws NullPointerException {
		for (Object arg : objects) {
			if (arg == null) {
				throw new NullPointerException(ENCODED_STRINGS[0]);
			}
		}
	}

	public static void checkForNull(String paramName, Object param) throws NullPointerException {
		if (param == null) {
			throw new NullPointerException(ENCODED_STRINGS[1] + paramName + ENCODED_STRINGS[2]);
		}
	}
	
	private static final String[] ENCODED_STRINGS = new String[]{"", "", ""};
}
