/*
 * Reads tiles stored one image per file: buildTilePath turns a layer directory, level and
 * hex-formatted row and column into a path, and readMapTile opens that file and wraps the stream
 * with a MIME type, length and modification time. isSuperTileLocked reuses the same path builder
 * after snapping row and column to a super-tile origin, then tests whether a marker file exists.
 * Both methods depend on inherited state (_tileImgExtn, _mapName, _tileCols, _tileRows) set
 * through the constructors.
 */
package com.esri.arcgis.discovery.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class ExplodedTileReader extends TileReader {
   private static final String[] LOOKUP_TABLE;

	static {
   	   String[] __lt = new String[12];
   	   __lt[0] = "".intern();
   	   __lt[1] = "".intern();
   	   __lt[2] = "".intern();
   	   __lt[3] = "".intern();
   	   __lt[4] = "".intern();
   	   __lt[5] = "".intern();
   	   __lt[6] = "".intern();
   	   __lt[7] = "".intern();
   	   __lt[8] = "".intern();
   	   __lt[9] = "".intern();
   	   __lt[10] = "".intern();
   	   __lt[11] = "".intern();
   	   LOOKUP_TABLE = __lt;
    }

	public ExplodedTileReader(String cacheDir, String mapName, String tileImgExtn, String cacheHeader) {
		super(cacheDir, mapName, tileImgExtn, cacheHeader);
	}

	public ExplodedTileReader(String cacheDir) {
		super(cacheDir);
	}

	@Override
	public Tile readMapTile(String folder, int level , int row , int col) throws Exception {
		// A null folder falls back to a fixed default so getLayerDir always receives a value.
		if (folder == null) {
			folder = LOOKUP_TABLE[6];
		}
		String tilePath = buildTilePath(getLayerDir(folder), level, row, col);
		FileInputStream is = null;
		String mimeType = null;
		File file = null;
		try {
			// Three cases pick the file and MIME type: a configured extension is appended
			// directly; otherwise, with a map name, one candidate is tried before another; with
			// neither, the bare path is opened.
			if (_tileImgExtn != null) {
				tilePath = tilePath + /* EMPTY_STRING */"" + _tileImgExtn;
				is = new FileInputStream(tilePath);
				file = new File(tilePath);
				if (_tileImgExtn != null && _tileImgExtn.equalsIgnoreCase(LOOKUP_TABLE[10])) {
					mimeType = LOOKUP_TABLE[1];
				} else {
					mimeType = LOOKUP_TABLE[8] + _tileImgExtn;
				}					
			} else {
				if (_mapName != null) {
					File png = new File(tilePath + LOOKUP_TABLE[4]);
					// Checking existence first lets a missing first candidate fall through to the
					// second instead of ending in the catch.
					if (png.exists()) {
						mimeType = LOOKUP_TABLE[2];
						is = new FileInputStream(png);
						file = new File(tilePath + LOOKUP_TABLE[0]);
					} else {
						mimeType = LOOKUP_TABLE[9];
						is = new FileInputStream(tilePath + LOOKUP_TABLE[3]);
						file = new File(tilePath + LOOKUP_TABLE[5]);					
					}
				} else {
					mimeType = LOOKUP_TABLE[7];				
					is = new FileInputStream(tilePath);
					file = new File(tilePath);
				}					
			}
			return new Tile(is, mimeType, file.length(), file.lastModified());
		} catch (FileNotFoundException f) {
			// Any missing file yields null rather than an exception.
			return null;
		}
    }

	@Override
	public boolean isSuperTileLocked(String folder, int level , int row , int col) throws Exception {
		// Integer division sets the super-tile span, e.g. _tileCols 256 gives 16, so col 37 snaps
		// to 32; a zero tile size throws ArithmeticException.
		int superTileWidth = 4096 / _tileCols;
		int superTileHeight = 4096 / _tileRows;

		// Calculate the corresponding super tile number based on the row & col
		// number
		int superTileCol = ((int)(col / superTileWidth)) * superTileWidth;
		int superTileRow = ((int)(row / superTileHeight)) * superTileHeight;
		// Determince if its locked
		String superTilePath = buildTilePath(getLayerDir(folder), level, superTileRow, superTileCol) + LOOKUP_TABLE[11];
		File superTile = new File(superTilePath);
		return superTile.exists();
	}

	private String buildTilePath(String layerDir, int level, int row, int col) {
		StringBuilder path = new StringBuilder(layerDir);
		path.append(/* EMPTY_STRING */"");

		// Append level id
		String l = String.valueOf(level);
		if (level < 10) {
			l = "" + l;
		}
		path.append("");
		path.append(l);
		path.append(/* EMPTY_STRING */"");

		// Append row & column
		path.append(/* EMPTY_STRING */"")
		  .append(toHexString(row, 8))
		  .append(/* EMPTY_STRING */"")
		  .append(/* EMPTY_STRING */"")
		  .append(toHexString(col, 8));

		return path.toString();
	}
}
