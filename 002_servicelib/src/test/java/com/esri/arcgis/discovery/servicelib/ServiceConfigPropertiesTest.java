/*
 * Checks ServiceConfigProperties built in code: how the folder reads back, how extension
 * properties are stored and looked up, and which null arguments are refused with
 * NullPointerException.
 */
package com.esri.arcgis.discovery.servicelib;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** A service configuration set in code. */
public class ServiceConfigPropertiesTest {

	@Test
	public void configurationSetInCode() {
		ServiceConfigProperties config = new ServiceConfigProperties("maps", "Roads", "MapServer", "my.Object");
		assertEquals("maps", config.getFolder());
		// An empty folder and a null folder both read back as null.
		assertNull(new ServiceConfigProperties("", "Roads", "MapServer", "my.Object").getFolder());
		assertNull(new ServiceConfigProperties(null, "Roads", "MapServer", "my.Object").getFolder());

		Map<String, String> ext = Collections.singletonMap("maxRecords", "10");
		config.setExtensionProperties("Query", ext);
		assertEquals(ext, config.getExtensionProperties("Query"));
		// An unknown extension name gives an empty map, not null.
		assertTrue(config.getExtensionProperties("Unknown").isEmpty());
		assertArrayEquals(new String[] { "Query" }, config.getAllExtensionNames());
	}

	@Test
	public void nullNamesAreRefused() {
		Runnable[] refused = {
				() -> new ServiceConfigProperties("f", null, "MapServer", "my.Object"),
				() -> new ServiceConfigProperties("f", "Roads", null, "my.Object"),
				() -> new ServiceConfigProperties("f", "Roads", "MapServer", null),
				() -> new ServiceConfigProperties("f", "R", "T", "C").setExtensionProperties(null, new HashMap<String, String>()),
				() -> new ServiceConfigProperties("f", "R", "T", "C").setExtensionProperties("Query", null) };
		for (int i = 0; i < refused.length; i++) {
			try {
				refused[i].run();
				// fail throws AssertionError, which the NullPointerException catch does not take,
				// so a case that does not throw fails the test and names its index.
				fail("case " + i);
			} catch (NullPointerException expected) {
			}
		}
	}
}
