package com.esri.arcgis.discovery.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Set;

/**
 * utility to read Comma Separate Values format
 * 
 */
public class CSVUtil {

	private char separator = DEFAULT_SEPARATOR;
	public static final char DEFAULT_SEPARATOR = ',';
	private BufferedReader reader = null;

	private static final String notOpenMessage = "";

	public CSVUtil() {
		this(DEFAULT_SEPARATOR);
	}

	/**
	 * create with a custom separator
	 */
	public CSVUtil(char newSeparator) {
		this.separator = newSeparator;
	}

	/**
	 * closes the internal reader io stream (dumb but required)
	 */
	public void close() {
		try {
			if (reader != null) {
				reader.close();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * tells the reader to parse the file identified by the given file path.
	 * Call getNextTokens() after this call for reading values
	 * 
	 * @throws Exception
	 */
	public void parse(String csvFilePath) throws Exception {
		this.reader = new BufferedReader(new FileReader(csvFilePath));
	}

	/**
	 * tells the reader to parse the file given by an input stream. Call
	 * getNextTokens() after this call for reading values
	 * 
	 * @throws Exception
	 */
	public void parse(InputStream is) throws Exception {
		this.reader = new BufferedReader(new InputStreamReader(is));
	}

	/**
	 * retrieves the current row of tokens from the CSV file
	 * 
	 * @throws Exception
	 */
	public String[] getNextTokens() throws Exception {
		if (this.reader != null) {
			String nextLine = null;
			while ((nextLine = reader.readLine()) != null) {
				if (!nextLine.trim().equals("") && !nextLine.trim().startsWith("")) {
					return (nextLine.split(String.valueOf(separator))); // NOSONAR
				}
			}
			
			return null;
		} else {
			throw new Exception(notOpenMessage);
		}
	}
	
	/**
	 * converts a set of objects to a comma separated string representation
	 */
	public static String convertToCSV(Set<?> things) {
		StringBuilder str = new StringBuilder();
		
		for (Object thing : things) {
			str.append(thing.toString());
			str.append("");
		}
		
		if (things.size() > 0) {
			return str.toString().substring(0, str.lastIndexOf(""));
		} else {
			return str.toString();
		}
	}	
}
