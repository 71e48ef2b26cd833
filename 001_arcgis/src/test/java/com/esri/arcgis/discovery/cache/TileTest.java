package com.esri.arcgis.discovery.cache;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static byte[] bytes(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) i;
		}
		return b;
	}

	// A tile over a stream passes reads, skips, available and reset on to it
	@Test
	public void tileOverStream() throws Exception {
		Tile tile = new Tile(new ByteArrayInputStream(bytes(10)), "image/png", 10, 5L);
		assertEquals(0, tile.read());
		assertEquals(2, tile.skip(2));
		assertEquals(7, tile.available());
		byte[] buf = new byte[4];
		assertEquals(4, tile.read(buf));
		assertEquals(3, buf[0]);
		tile.reset();
		assertEquals(10, tile.available());
		assertEquals(0, tile.read());
		tile.close();
	}

	// A tile over a region of a file reads only the region, from where the file was
	// positioned; skip and reset move within the region
	@Test
	public void tileOverFileRegion() throws Exception {
		File f = tmp.newFile("bundle");
		Files.write(f.toPath(), bytes(100));
		RandomAccessFile raf = new RandomAccessFile(f, "r");
		raf.seek(40);
		Tile tile = new Tile(raf, 10, "image/jpeg", 7L);
		try {
			assertEquals(10, tile.available());
			assertEquals(40, tile.read());
			assertEquals(3, tile.skip(3));
			assertEquals(6, tile.available());
			byte[] buf = new byte[20];
			assertEquals(6, tile.read(buf));
			assertEquals(44, buf[0]);
			assertEquals(49, buf[5]);
			assertEquals(-1, tile.read());
			assertEquals(-1, tile.read(buf));
			assertEquals(0, tile.available());

			tile.reset();
			assertEquals(10, tile.available());
			assertEquals(40, tile.read());
			assertEquals(9, tile.skip(50));
			assertEquals(-1, tile.read());
		} finally {
			tile.close();
		}
	}
}
