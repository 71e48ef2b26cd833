package com.esri.arcgis.discovery.cache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the tile readers: the cache folder, the tile size and the helpers the readers share.
 */
public abstract class TileReader {
	private static final int DEFAULT_TILE_SIZE = 256;

	private String _cacheDir;
	protected String _mapName;
	protected String _tileImgExtn;
	/** tile height in pixels */
	protected int _tileRows;
	/** tile width in pixels */
	protected int _tileCols;

	/**
	 * @param cacheDir folder of the cache
	 * @param mapName folder of the map in the cache, or null
	 * @param tileImgExtn file extension of the tiles, or null
	 * @param cacheHeader the cache's tiling scheme (XML with TileRows and TileCols elements), or null
	 */
	public TileReader(String cacheDir, String mapName, String tileImgExtn, String cacheHeader) {
		_cacheDir = cacheDir;
		_mapName = mapName;
		_tileImgExtn = tileImgExtn;
		_tileRows = readSize(cacheHeader, "TileRows");
		_tileCols = readSize(cacheHeader, "TileCols");
	}

	public TileReader(String cacheDir) {
		this(cacheDir, null, null, null);
	}

	public abstract Tile readMapTile(String folder, int level, int row, int col) throws Exception;

	public abstract boolean isSuperTileLocked(String folder, int level, int row, int col) throws Exception;

	/**
	 * The folder holding the level folders of the given layer folder: cache folder, map folder (when set), folder.
	 */
	protected String getLayerDir(String folder) {
		File dir = new File(_cacheDir);
		if (_mapName != null) {
			dir = new File(dir, _mapName);
		}
		if (folder != null) {
			dir = new File(dir, folder);
		}
		return dir.getPath();
	}

	/**
	 * Lower-case hex of value, zero-padded to digits.
	 *
	 * @throws IllegalArgumentException when the value needs more than digits
	 */
	protected String toHexString(int value, int digits) {
		String hex = Integer.toHexString(value);
		if (hex.length() > digits) {
			throw new IllegalArgumentException("Value " + value + " does not fit in " + digits + " hex digits");
		}
		StringBuilder sb = new StringBuilder(digits);
		for (int i = hex.length(); i < digits; i++) {
			sb.append('0');
		}
		return sb.append(hex).toString();
	}

	/**
	 * Little-endian value of all bytes of buf.
	 */
	protected long toLong(byte[] buf) {
		return toLong(buf, 0, buf.length);
	}

	/**
	 * Little-endian value of length bytes of buf from offset.
	 */
	protected long toLong(byte[] buf, int offset, int length) {
		long value = 0;
		for (int i = length - 1; i >= 0; i--) {
			value = (value << 8) | (buf[offset + i] & 0xffL);
		}
		return value;
	}

	protected void close(RandomAccessFile file) {
		try {
			file.close();
		} catch (IOException e) {
			// ignored
		}
	}

	private static int readSize(String cacheHeader, String element) {
		if (cacheHeader != null) {
			Matcher m = Pattern.compile("<" + element + ">\\s*(\\d+)\\s*</" + element + ">").matcher(cacheHeader);
			if (m.find()) {
				return Integer.parseInt(m.group(1));
			}
		}
		return DEFAULT_TILE_SIZE;
	}
}
