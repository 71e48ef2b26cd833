package com.esri.arcgis.discovery.cache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;

public class CompactV2TileReader extends TileReader {
   private static final String[] LOOKUP_TABLE;

   private static final int BUNDLE_TILE_COUNT = 128;
   private static final int BUNDLE_DIM = 128;
   private static final int INDEX_ENTRY_BYTES = 8;

   private class TileIndexEntry {
	   long start = 0, end = 0;
	   String mimeType = null;
	}

	static {
   	   String[] __lt = new String[7];
   	   __lt[0] = "".intern();
   	   __lt[1] = "".intern();
   	   __lt[2] = "".intern();
   	   __lt[3] = "".intern();
   	   __lt[4] = "".intern();
   	   __lt[5] = "".intern();
   	   __lt[6] = "".intern();
   	   LOOKUP_TABLE = __lt;
    }

	public CompactV2TileReader(String cacheDir, String mapName, String tileImgExtn, String cacheHeader) {
		super(cacheDir, mapName, tileImgExtn, cacheHeader);
	}

	public CompactV2TileReader(String cacheDir) {
		super(cacheDir);
	}

	@Override
	public Tile readMapTile(String folder, int level , int row , int col) throws Exception {
		RandomAccessFile raf = null;

		try {
			if (folder == null) {
				folder = LOOKUP_TABLE[0];
			}
			int bundleRow = (int)(row / 128) * 128;
			int bundleCol = (int)(col / 128) * 128;
			String bundlePath = buildBundlePath(getLayerDir(folder), level, bundleRow, bundleCol, null);

			// read the bundle file header, investigate
			// the pos and size of the specific tile.
			File tile = new File(bundlePath + LOOKUP_TABLE[1]);
			raf = new RandomAccessFile(tile, "");
			long tileEntryOffset = computeIndexOffset(level, row, col);
			TileIndexEntry entry = readTileIndex(raf, tileEntryOffset);

			int tileSize = (int)(entry.end - entry.start);
			if (tileSize == 0) {
				throw new FileNotFoundException();
			}
			raf.seek(entry.start);
			return new Tile(raf, tileSize, entry.mimeType, tile.lastModified());
		} catch (FileNotFoundException f) {
			if (raf != null) {
				raf.close();
			}
			return null;
		}
	}

	@Override
	public boolean isSuperTileLocked(String folder, int level , int row , int col) throws Exception {
		int superTileWidth = 4096 / _tileCols;
		int superTileHeight = 4096 / _tileRows;

		// Calculate the corresponding super tile number based on the row & col
		// number
		int superTileCol = ((int)(col / superTileWidth)) * superTileWidth;
		int superTileRow = ((int)(row / superTileHeight)) * superTileHeight;
		String superTilePath = buildBundlePath(getLayerDir(folder), level, superTileRow, superTileCol, LOOKUP_TABLE[2]);
		File superTile = new File(superTilePath);

		// Check to see if the corresponding super tile is locked or not
		return superTile.exists();
	}

	/**
	 * Read the offset of the image data.
	 * The offset is invalid if the length of this image is zero.
	 */
	private TileIndexEntry readTileIndex(RandomAccessFile raf, long tileIndexOffset) throws IOException {
		byte[] buf = new byte[INDEX_ENTRY_BYTES];
		raf.seek(tileIndexOffset);
		raf.read(buf);

		BigInteger bi = new BigInteger(new byte[]{0});
		for (int i = 0 ; i < INDEX_ENTRY_BYTES ; i++) {
			BigInteger cBigInt = BigInteger.valueOf((short)(buf[i] & 0xff));
			bi = bi.or(cBigInt.shiftLeft(8 * i));
		}
		long start = bi.and(BigInteger.valueOf(0xFFFFFFFFFFL)).longValue();
		long len = bi.shiftRight(40).longValue();
		TileIndexEntry ret = new TileIndexEntry();
		ret.start = start;
		ret.end = start + len;
		if (_tileImgExtn == null || !_tileImgExtn.equalsIgnoreCase(LOOKUP_TABLE[5])) {
			ret.mimeType = LOOKUP_TABLE[3];
		} else {
			ret.mimeType = LOOKUP_TABLE[4];
		}
		return ret;
	}

	/**
	 * Read a packed long integer
	 */
	private long readPackedLong(RandomAccessFile raf, long longOffset) throws IOException {

		byte[] buf = new byte[5];
		raf.seek(longOffset);
		raf.read(buf);
		return toLong(buf);
	}

	/**
	 * Given a row and column index determine the relative offset of the value.
	 */
	private long computeIndexOffset (int level, long rowNum, long colNum) {
		// Find the coordinates of the tile in question
		// within the current bundle
		long offsetRow = rowNum - (rowNum / 128) * 128;
		long offsetCol = colNum - (colNum / 128) * 128;
		long z = 1 + (128 * offsetRow + offsetCol);
		if (z < 0) {
			throw new IllegalArgumentException(LOOKUP_TABLE[6]);
		}
		// Each regular bundle header includes 1024 entries,
		// each a packed long integers (8 bytes)
		// Calculate the offset to the correct entry
		int indexCount = 1024;

		return 20L + (z - 1) / indexCount * (indexCount * INDEX_ENTRY_BYTES) + (z - 1) % indexCount * 8L + 44L;
	}

	private String buildBundlePath(String layerDir, int level, int row, int col, String type) {
		StringBuilder path = new StringBuilder(layerDir);
		path.append(File.separator);

		// Append level id
		String l = String.valueOf(level);
		if (level < 10) {
			l = "" + l;
		}
		path.append("");
		path.append(l);
		path.append(File.separator);

		try {
			// Append row & column
			if (type != null && type.length() > 0) {
				 path.append(/* EMPTY_STRING */"")
				 .append(toHexString(row, 8))
				 .append(/* EMPTY_STRING */"")
				 .append(toHexString(col, 8));
				 path.append(/* EMPTY_STRING */"")
				 .append(type);
			} else {
				 path.append(/* EMPTY_STRING */"")
				 .append(toHexString(row, 4))
				 .append(/* EMPTY_STRING */"")
				 .append(toHexString(col, 4));
			}
		} catch (IllegalArgumentException e) {
			throw e;
		}

		return path.toString();
	}
}
