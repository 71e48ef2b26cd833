/*
 * Checks that the Base64 classes of the security and portal util packages encode like
 * java.util.Base64 and decode its output back to the same bytes. It also checks that both accept
 * only the standard alphabet and padding.
 */
package com.esri.arcgis.discovery.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class Base64JobsTest {

    @Test
    public void encodeDecodeBothPackages() {
        byte[] data = "hello world!?".getBytes(StandardCharsets.US_ASCII);
        // 13 bytes leave 1 over after the groups of 3, so the text ends in two padding characters.
        String expected = "aGVsbG8gd29ybGQhPw==";
        assertEquals(expected, new String(Base64.encode(data), StandardCharsets.US_ASCII));
        assertEquals(expected, new String(com.esri.arcgis.portal.util.Base64.encode(data), StandardCharsets.US_ASCII));
        assertArrayEquals(data, Base64.decode(expected.getBytes(StandardCharsets.US_ASCII)));
        assertArrayEquals(data, com.esri.arcgis.portal.util.Base64.decode(expected.getBytes(StandardCharsets.US_ASCII)));
    }

    /** Every padding branch (0, 1, 2 trailing bytes) and bytes with the sign bit set. */
    @Test
    public void paddingAndHighBitBytesMatchTheStandardCoding() {
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++) {
            // Counts down from 255, so the first 128 entries have the sign bit set and are
            // negative as Java bytes.
            all[i] = (byte) (255 - i);
        }
        // Lengths 0 to 9 hit each remainder 0, 1 and 2 at least three times; offsets 0, 37, …, 222
        // take 7 slices from different parts of the array.
        for (int len = 0; len <= 9; len++) {
            for (int off = 0; off + len <= all.length; off += 37) {
                byte[] data = new byte[len];
                System.arraycopy(all, off, data, 0, len);
                String std = java.util.Base64.getEncoder().encodeToString(data);
                byte[] stdBytes = std.getBytes(StandardCharsets.US_ASCII);
                assertEquals(std, new String(Base64.encode(data), StandardCharsets.US_ASCII));
                assertEquals(std, new String(com.esri.arcgis.portal.util.Base64.encode(data), StandardCharsets.US_ASCII));
                assertArrayEquals(data, Base64.decode(stdBytes));
                assertArrayEquals(data, com.esri.arcgis.portal.util.Base64.decode(stdBytes));
            }
        }
        // Padding alone decodes to an empty array.
        assertEquals(0, Base64.decode("====".getBytes(StandardCharsets.US_ASCII)).length);
        assertEquals(0, com.esri.arcgis.portal.util.Base64.decode("====".getBytes(StandardCharsets.US_ASCII)).length);
    }

    @Test
    public void isBase64AcceptsOnlyTheAlphabetAndPadding() {
        assertTrue(Base64.isBase64("QUJD+/09="));
        assertTrue(com.esri.arcgis.portal.util.Base64.isBase64("QUJD+/09="));
        // '-' belongs to the URL-safe alphabet, not the standard one.
        assertFalse(Base64.isBase64("QU-J"));
        assertFalse(com.esri.arcgis.portal.util.Base64.isBase64("QU-J"));
        // bytes above 127 (negative as Java bytes) are not in the alphabet
        byte[] nonAscii = { 'Q', (byte) 0xC3, (byte) 0xA9 };
        assertFalse(Base64.isArrayByteBase64(nonAscii));
        assertFalse(com.esri.arcgis.portal.util.Base64.isArrayByteBase64(nonAscii));
    }
}
