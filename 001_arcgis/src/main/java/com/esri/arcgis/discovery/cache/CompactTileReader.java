package com.esri.arcgis.discovery.cache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class CompactTileReader extends TileReader
{
	private static final int INDEX_ENTRY_SIZE = 5;
	private static final int BLOCK_ROWS = 128;
	private static final int BLOCK_COLS = 128;
	private static final String[] resourceNames;
	static {
	    String[] names = {
	            "" , //0
	            "" , //1
	            "" , //2
	            "" , //3
	            "" , //4
	            "" , //5
	            "" , //6
	            "" , //7
	            "" , //8
	            "" //9
	    };
		resourceNames = names;		
	}
	
	public CompactTileReader( String cacheDir, String cacheName, String tileImgExtn, String cacheHeader )
	{
		super( cacheDir, cacheName, tileImgExtn, cacheHeader );
	}

	public CompactTileReader( String tpkFullName )
	{
		super( tpkFullName );
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see TileReader#readMapTile(java.lang.String, int, int, int)
	 */
	@Override
	public Tile readMapTile( String cacheName, int levelID, int rowID, int columnID ) throws Exception
	{
		Tile mapTile = null;
		RandomAccessFile indexInputStream = null;
		RandomAccessFile bundleInputStream = null;
		try {
			if (cacheName == null)
				cacheName = resourceNames[2];

			int rowBase = (rowID / BLOCK_ROWS) * BLOCK_ROWS;
			int colBase = (columnID / BLOCK_COLS) * BLOCK_COLS;
			String basePath = getLayerDir( cacheName );
			basePath = buildTilePath( basePath, levelID, rowBase, colBase, null );

			bundleInputStream = new RandomAccessFile( basePath + resourceNames[3], "");
			indexInputStream = new RandomAccessFile( basePath + resourceNames[0], "");
			File bundleFile = new File( basePath + resourceNames[1] );

			long indexPos = calcEntryOffset( levelID, rowID, columnID );
			long entryOffset = readEntryOffset( indexInputStream, indexPos );
			TileRange tile = readTileInfo( bundleInputStream, entryOffset );

			bundleInputStream.seek( tile.start );
			int tileSize = (int) (tile.end - tile.start);
			if (tileSize == 0)
			{
				throw new FileNotFoundException();
			}

			mapTile = new Tile( bundleInputStream, tileSize, tile.contentType, bundleFile.lastModified() );
		}
		catch( FileNotFoundException fe ) {
			// a missing file or an empty tile yields no tile
			mapTile = null;
			if( null != bundleInputStream ) {
				close( bundleInputStream );
			}
		}
		finally {
			if( null != indexInputStream ) {
				close( indexInputStream );
			}
		}
		return mapTile;
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see TileReader#isSuperTileLocked(java.lang.String, int, int, int)
	 */
	@Override
	public boolean isSuperTileLocked( String cacheName, int levelID, int rowID, int columnID ) throws Exception
	{
		int col = 4096/_tileCols;
		int row = 4096/_tileRows;
		columnID = ((columnID/col)*col);
		rowID = ((rowID/row)*row);

		String tilePath = getLayerDir( cacheName );
		tilePath = buildTilePath( tilePath, levelID, rowID, columnID, resourceNames[5] );
		File lockFile = new File( tilePath );
		return lockFile.exists();
	}
	/*
	 * Tile Range with content type
	 */
	private class TileRange
	{
		long start = 0;
		long end = 0;
		String contentType = null;
	}

	/*
	 * Retrieves the start byte and end byte for a given tile.
	 * This function checks the file signatures for known files to determine the mime type for the tile.
	 */

	private TileRange readTileInfo( RandomAccessFile fs, long pos ) throws IOException
	{
		byte[] buff = new byte[8];
		fs.seek( pos );
		fs.read( buff );

		// the first 4 bytes hold the tile length, the tile data follows them
		long length = toLong( buff, 0, 4 );

		TileRange range = new TileRange();
		range.start = pos + 4;
		range.end = pos + 4 + length;

		if( (_tileImgExtn != null) && (_tileImgExtn.equalsIgnoreCase( resourceNames[9] )) )
			range.contentType = resourceNames[7];
		else if( (buff[4] == (byte) 0x89) && (buff[5] == (byte) 0x50) && (buff[6] == (byte) 0x4E) && (buff[7] == (byte) 0x47) )
			range.contentType = resourceNames[6]; // PNG signature
		else
			range.contentType = resourceNames[8];
		return range;
	}
	/*
	 * Reads the bundle offset stored in an index entry
	 */
	private long readEntryOffset( RandomAccessFile fs, long pos ) throws IOException
	{
		byte buff[] = new byte[INDEX_ENTRY_SIZE];
		fs.seek( pos );
		fs.read( buff );
		return toLong( buff );
	}

	/* 
	 * CalculateOffset
	 */
	private long calcEntryOffset( int levelID, long rowID, long columnID )
	{
		long colOffset = (columnID / (long) BLOCK_COLS) * (long) BLOCK_COLS;
		long rowOffset = (rowID / (long) BLOCK_ROWS) * (long) BLOCK_ROWS;
		long n = (columnID - colOffset) * (long) BLOCK_ROWS + (rowID - rowOffset);
		if( n < 0 ) throw new IllegalArgumentException( resourceNames[4] );

		/* index header is 16 bytes */
		n = 16L + (INDEX_ENTRY_SIZE * n);
		return n;
	}

	/**
	 * Builds the part of tile path in context to V2Cache headers, common among
	 * all the implementation classes
	 * 
	 * @param basePath
	 * @param levelID
	 * @param rowID
	 * @param columnID
	 * @param tileImgExtn optional file extension; when set, longer row and column parts are used
	 */
	private String buildTilePath( String basePath, int levelID, int rowID, int columnID, String tileImgExtn )
	{
		StringBuilder tilePath = new StringBuilder(basePath);
		tilePath.append(File.separator);
		String levelStr = String.valueOf(levelID);
		if(levelID < 10)
			levelStr = "" + levelStr;
		tilePath.append("").append(levelStr).append(File.separator); // level
		try {
			if ((tileImgExtn != null) && (tileImgExtn.length() > 0)) {
				tilePath.append("").append(toHexString(rowID, 8)).append("").append(
						toHexString(columnID, 8));
				tilePath.append("").append(tileImgExtn);
			} else {
				tilePath.append("").append(toHexString(rowID, 4)).append("").append(
						toHexString(columnID, 4));
			}

		} catch (IllegalArgumentException e) {
			throw e;
		}

		return tilePath.toString();
	}

}
