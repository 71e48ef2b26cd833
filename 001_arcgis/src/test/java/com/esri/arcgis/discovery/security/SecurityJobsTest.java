package com.esri.arcgis.discovery.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SecurityJobsTest {

	// J16, both classes, every padding length
	@Test
	public void encodeAndDecodeBackInBothClasses() {
		String[] texts = {"", "f", "fo", "foo", "foob", "fooba", "foobar"};
		String[] encoded = {"", "Zg==", "Zm8=", "Zm9v", "Zm9vYg==", "Zm9vYmE=", "Zm9vYmFy"};
		for (int i = 0; i < texts.length; i++) {
			byte[] raw = texts[i].getBytes(StandardCharsets.UTF_8);
			assertEquals(encoded[i], new String(Base64.encode(raw), StandardCharsets.US_ASCII));
			assertArrayEquals(raw, Base64.decode(encoded[i].getBytes(StandardCharsets.US_ASCII)));
			assertEquals(encoded[i], new String(com.esri.arcgis.portal.util.Base64.encode(raw), StandardCharsets.US_ASCII));
			assertArrayEquals(raw, com.esri.arcgis.portal.util.Base64.decode(encoded[i].getBytes(StandardCharsets.US_ASCII)));
		}
		byte[] binary = new byte[256];
		for (int i = 0; i < binary.length; i++) {
			binary[i] = (byte) i;
		}
		assertArrayEquals(binary, Base64.decode(Base64.encode(binary)));
		assertArrayEquals(binary, com.esri.arcgis.portal.util.Base64.decode(com.esri.arcgis.portal.util.Base64.encode(binary)));
		assertTrue(com.esri.arcgis.portal.util.Base64.isBase64("Zm9v"));
		assertFalse(com.esri.arcgis.portal.util.Base64.isBase64("Zm9v!"));
	}
}
