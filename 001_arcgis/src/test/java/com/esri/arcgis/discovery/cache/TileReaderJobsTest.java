/*
 * Tests the tile readers against files laid out by hand in a temporary folder: exploded tile
 * paths, the lock markers of the exploded and compact readers, and the hex and little-endian
 * helpers of TileReader. Each path is built from the level, row and column written as fixed-width
 * hex, so each test names the exact file a reader must find.
 */
package com.esri.arcgis.discovery.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TileReaderJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Tiles of 512 pixels, which cuts the tiles per super tile from the default 16 to 8.
	 */
	private static final String TILING_512 =
			"<TileCacheInfo><TileCols>512</TileCols><TileRows>512</TileRows></TileCacheInfo>";

	// The exploded reader's path parts are hidden (empty), so its builder makes
	// <cache>/<map>/<folder><level><row as 8 hex><col as 8 hex><extension>
	@Test
	public void explodedReaderReadsTileFromItsOwnPath() throws Exception {
		File cache = tmp.newFolder("cache");
		File map = new File(cache, "map");
		map.mkdirs();
		byte[] data = { 1, 2, 3, 4, 5, 6, 7 };
		// Row 10 is 0000000a and column 31 is 0000001f, so this is the file that
		// readMapTile("layers", 3, 10, 31) must open.
		File tileFile = new File(map, "layers3" + "0000000a" + "0000001f" + "png");
		Files.write(tileFile.toPath(), data);
		// The expected time is read back with lastModified() rather than taken from the literal,
		// because a file system may store it at a coarser precision.
		assertTrue(tileFile.setLastModified(1600000000000L));
		ExplodedTileReader reader = new ExplodedTileReader(cache.getPath(), "map", "png", null);

		Tile tile = reader.readMapTile("layers", 3, 10, 31);
		try {
			assertEquals(data.length, tile.getContentLength());
			assertEquals(tileFile.lastModified(), tile.getLastModifiedDateTime());
			byte[] read = new byte[data.length];
			assertEquals(data.length, tile.read(read));
			assertArrayEquals(data, read);
			assertEquals(-1, tile.read());
		} finally {
			tile.close();
		}
		assertNull(reader.readMapTile("layers", 3, 10, 32));
	}

	// The lock marker sits at the path of the super tile's first tile; a super tile is
	// 4096 pixels, 16 tiles of the default 256, 8 tiles of 512 when the tiling scheme says so
	@Test
	public void explodedSuperTileLockFollowsMarkerAndTileSize() throws Exception {
		File cache = tmp.newFolder("cache");
		File map = new File(cache, "map");
		map.mkdirs();
		ExplodedTileReader byDefault = new ExplodedTileReader(cache.getPath(), "map", null, null);
		ExplodedTileReader by512 = new ExplodedTileReader(cache.getPath(), "map", null, TILING_512);
		assertFalse(byDefault.isSuperTileLocked("layers", 2, 20, 40));

		// With 16 tiles per super tile, row 20 rounds down to 16 (00000010) and column 40 rounds
		// down to 32 (00000020). Rows 16 to 31 and columns 32 to 47 therefore share this marker.
		assertTrue(new File(map, "layers2" + "00000010" + "00000020").createNewFile());
		assertTrue(byDefault.isSuperTileLocked("layers", 2, 20, 40));
		assertTrue(byDefault.isSuperTileLocked("layers", 2, 31, 47));
		// Row 15 falls in the super tile that starts at row 0 and column 48 in the next one; level
		// 3 has its own marker.
		assertFalse(byDefault.isSuperTileLocked("layers", 2, 15, 40));
		assertFalse(byDefault.isSuperTileLocked("layers", 2, 20, 48));
		assertFalse(byDefault.isSuperTileLocked("layers", 3, 20, 40));
		// With 8 tiles of 512, row 17 rounds to 16 and column 39 to 32, the same marker; column 40
		// starts a super tile of its own.
		assertTrue(by512.isSuperTileLocked("layers", 2, 17, 39));
		assertFalse(by512.isSuperTileLocked("layers", 2, 20, 40));
	}

	// Both compact readers look for the lock marker at
	// <cache>/<map>/<folder>/<level>/<row as 4 hex><col as 4 hex>
	@Test
	public void compactReadersSuperTileLock() throws Exception {
		File cache = tmp.newFolder("cache");
		File levelDir = new File(cache, "map" + File.separator + "layers" + File.separator + "5");
		levelDir.mkdirs();
		TileReader[] readers = { new CompactTileReader(cache.getPath(), "map", null, null),
				new CompactV2TileReader(cache.getPath(), "map", null, null) };
		for (TileReader reader : readers) {
			assertFalse(reader.isSuperTileLocked("layers", 5, 33, 70));
		}
		// Row 33 rounds down to 32 (0020) and column 70 to 64 (0040); column 80 stays 80 (0050),
		// and no marker exists for it.
		assertTrue(new File(levelDir, "0020" + "0040").createNewFile());
		for (TileReader reader : readers) {
			assertTrue(reader.isSuperTileLocked("layers", 5, 33, 70));
			assertFalse(reader.isSuperTileLocked("layers", 5, 33, 80));
			try {
				// the row part has 4 hex digits: a larger super tile row overflows
				reader.isSuperTileLocked("layers", 5, 0x10000, 70);
				fail("row 0x10000 must not fit in 4 hex digits");
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void hexStringIsPaddedLowerCaseAndRejectsOverflow() {
		TileReader reader = new ExplodedTileReader("unused");
		assertEquals("000000ab", reader.toHexString(0xab, 8));
		assertEquals("0000", reader.toHexString(0, 4));
		assertEquals("ffff", reader.toHexString(0xffff, 4));
		try {
			reader.toHexString(0x10000, 4);
			fail("0x10000 needs 5 digits");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void toLongIsLittleEndianAndUnsigned() {
		TileReader reader = new ExplodedTileReader("unused");
		// The first byte is the lowest, so the bytes 1, 2, 3, 4, 5 give 0x0504030201.
		assertEquals(0x0504030201L, reader.toLong(new byte[] { 1, 2, 3, 4, 5 }));
		// 0x80 is -128 as a Java byte; the expected 0xff80 shows that each byte counts as
		// unsigned, with no sign carried into higher bits.
		assertEquals(0xff80L, reader.toLong(new byte[] { (byte) 0x80, (byte) 0xff }));
		byte[] entry = { 9, 9, 0x10, 0, 0, (byte) 0x80, 9 };
		// Reads the four bytes from index 2 (0x10, 0, 0, 0x80), giving 0x80000010, which is
		// positive as a long.
		assertEquals(0x80000010L, reader.toLong(entry, 2, 4));
	}
}
