package com.esri.arcgis.discovery.util;

import java.util.Locale;

public class StringUtil {

	public enum NormalizationType { UPPER, LOWER }

	public static final NormalizationType UPPER = NormalizationType.UPPER;
	public static final NormalizationType LOWER = NormalizationType.LOWER;

	/**
	 * Changes the case of a string independent of the default locale.
	 * @return the normalized string, or null for null
	 */
	public static String normalize(String str, NormalizationType type) {
		if (str == null) {
			return null;
		}
		return type == NormalizationType.UPPER ? str.toUpperCase(Locale.ENGLISH) : str.toLowerCase(Locale.ENGLISH);
	}
}
