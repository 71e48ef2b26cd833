/*
 * Defines a java.util.logging level named STAT with value 66, with its name decoded at class load.
 * 66 is below FINEST (300), so a logger must be set to ALL, or to a level of 66 or lower, to pass
 * STAT records.
 */
package com.esri.arcgis.discovery.statistics;

import java.util.logging.Level;

/**
 * Java logging level
 */
public class StatLevel extends Level
{
	private static final long serialVersionUID = 1L;
	private static final String levelName;
	public static final StatLevel STAT;

	static
	{
		levelName	= decode("");
		// levelName is assigned first because the constructor needs it.
		STAT = new StatLevel(levelName, 66);
	}


	protected StatLevel(String name, int value)
	{
		super(name, value);
	}

	// Unmasks a string constant by XOR-ing each character with a repeating five-value pattern.
	private static String decode(String masked)
	{
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			switch (i % 5)
			{
			case 0:
				mask = 50;
				break;
			case 1:
				mask = 85;
				break;
			case 2:
				mask = 57;
				break;
			case 3:
				mask = 106;
				break;
			default:
				mask = 62;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
}
