package com.esri.arcgis.discovery.cache;

import com.esri.arcgis.discovery.util.Args;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * This wrapper class is designed such that data can be read either from an InputStream or from a file. Use the
 * ctor appropriate for your case.
 */
public class Tile extends InputStream
{
	private InputStream stream = null;
	private FileChannel channel = null;
	private boolean fileBacked = false;
	private String contentType = null;
	private long contentLength = 0, remaining = 0;
	private long lastModifiedDateTime = 0;

	// Encoded literals, decoded once when the class is loaded.
	private static final String[] TEXT = { decode(""), decode(""), decode(""), decode("") };

	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			switch (i % 5)
			{
				case 0: mask = 16; break;
				case 1: mask = 41; break;
				case 2: mask = 71; break;
				case 3: mask = 120; break;
				default: mask = 119; break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * Checks the arguments for null through Args.checkForNull.
	 *
	 * @param stream non-null input stream
	 * @param contentType non-null content type
	 * @param contentLength length of the content
	 * @param lastModifiedDateTime datetime
	 */
	public Tile(InputStream stream, String contentType, long contentLength, long lastModifiedDateTime)
	{
		Args.checkForNull(stream, contentType);
		this.stream = stream;
		this.contentType = contentType;
		this.contentLength = contentLength;
		this.lastModifiedDateTime = lastModifiedDateTime;
	}

	/**
	 * Checks the arguments for null through Args.checkForNull.
	 *
	 * @param file non-null random access file
	 * @param contentLength number of bytes to read if >= 0, otherwise it is ignored
	 * @param contentType non-null content type
	 * @param lastModifiedDateTime datetime
	 */
	public Tile(RandomAccessFile file, long contentLength, String contentType, long lastModifiedDateTime)
	{
		Args.checkForNull(file, contentType);
		this.channel = file.getChannel();
		this.fileBacked = true;
		if (contentLength >= 0)
			remaining = this.contentLength = contentLength;
		this.contentType = contentType;
		this.lastModifiedDateTime = lastModifiedDateTime;
	}

	/**
	 * Get the lastModifiedDateTime value.
	 *
	 * @return the lastModifiedDateTime value.
	 */
	public long getLastModifiedDateTime()
	{
		return lastModifiedDateTime;
	}

	/**
	 * Set the lastModifiedDateTime value.
	 *
	 * @param lastModifiedDateTime The lastModifiedDateTime value.
	 */
	public void setLastModifiedDateTime(long lastModifiedDateTime)
	{
		this.lastModifiedDateTime = lastModifiedDateTime;
	}

	public String getContentType()
	{
		return contentType;
	}

	public long getContentLength()
	{
		return contentLength;
	}

	/**
	 * Read the next byte of data from the input stream. The value byte is returned as an int in the range 0 to 255.
	 * If no byte is available because the end of the stream has been reached, the value -1 is returned.
	 * This method blocks until input data is available, the end of the stream is detected, or an exception is thrown.
	 */
	@Override
	public int read() throws IOException
	{
		if (!fileBacked) return stream.read();
		if (remaining > 0)
		{
			ByteBuffer single = ByteBuffer.allocate(1);
			if (channel.read(single) > 0)
			{
				remaining--;
				return single.get(0) & 0xff;
			}
		}
		return -1;
	}

	/**
	 * Read some number of bytes from the input stream and store them into the buffer array b.
	 * The number of bytes actually read is returned as an integer.  If reads occur on stream, this method blocks until input data is available, end of file is detected, or an exception is thrown.
	 * If the length of b is zero, then no bytes are read and 0 is returned; otherwise, there is an attempt to read at least one byte. If no byte is available because the stream is at the end of the file, the value -1 is returned; otherwise, at least one byte is read and stored into b.
	 */
	@Override
	public int read(byte b[]) throws IOException, NullPointerException
	{
		return read(b, 0, b.length);
	}

	/**
	 * Read up to len bytes of data from the input stream into an array of bytes.  An attempt is made to read as many as len bytes, but a smaller number may be read. The number of bytes actually read is returned as an integer.
	 * This method blocks until input data is available, end of file is detected, or an exception is thrown.
	 * If len is zero, then no bytes are read and -1 is returned when reading from a file.
	 * The first byte read is stored into element b[off], the next one into b[off+1], and so on. The number of bytes read is, at most, equal to len. Let k be the number of bytes actually read; these bytes will be stored in elements b[off] through b[off+k-1], leaving elements b[off+k] through b[off+len-1] unaffected.
	 */
	@Override
	public int read(byte b[], int off, int len) throws IOException, NullPointerException
	{
		if (!fileBacked) return stream.read(b, off, len);
		if (remaining <= len) len = (int)remaining;

		ByteBuffer bufs[] = new ByteBuffer[1];
		bufs[0] = ByteBuffer.wrap(b, off, len);
		long result = channel.read(bufs);
		
		// Pick the content type from the PNG signature at the start of the data
		if (off == 0 && contentType.equalsIgnoreCase(TEXT[2]))
		{
			if (b[0] == (byte) 0x89 && b[1] == 0x50 && b[2] == 0x4e && b[3] == 0x47)
				contentType = TEXT[3];
			else
				contentType = TEXT[1];
		}

		if (result > 0) remaining -= result;
		
		return (int)result > 0 ? (int)result : -1;
	}

	/**
	 * Returns the number of bytes that can be read (or skipped over) from this input stream without blocking by the next caller of a method for this input stream
	 */
	@Override
	public int available() throws IOException
	{
		if (!fileBacked) return stream.available();
		return (int) remaining;
	}

	/**
	 * Closes this input stream and releases any system resources associated with the stream.
	 */
	@Override
	public void close() throws IOException
	{
		if (fileBacked) channel.close();
		else
		{
			super.close();
			stream.close();
		}
	}

	/**
	 * Marks the current position in this input stream. A subsequent call to the reset method repositions this stream at the last marked position so that subsequent reads re-read the same bytes. The readlimit arguments tells this input stream to allow that many bytes to be read before the mark position gets invalidated.
	 */
	@Override
	public synchronized void mark(int readlimit)
	{
		if (!fileBacked) stream.mark(readlimit);
	}

	/**
	 * Tests if this input stream supports the mark and reset methods.
	 */
	@Override
	public boolean markSupported()
	{
		if (fileBacked) return false;
		return stream.markSupported();
	}

	/**
	 * Repositions this stream to the position at the time the mark method was last called on this input stream.
	 */
	@Override
	public synchronized void reset() throws IOException
	{
		if (fileBacked)
		{
			channel.position(channel.position() - (contentLength - remaining));
			remaining = contentLength;
		}
		else stream.reset();
	}

	/**
	 * Skips over and discards <b>up to</b> n bytes of data from this input stream.
	 * The skip method may, for a variety of reasons, end up skipping over some smaller number of bytes, possibly 0. This may result from any of a number of conditions; reaching end of file before n bytes have been skipped is only one possibility.
	 */
	@Override
	public long skip(long n) throws IOException
	{
		if (!fileBacked) return stream.skip(n);
		if (n > Integer.MAX_VALUE)
			throw new IOException(TEXT[0]);
		if (n > remaining) n = remaining;
		channel.position(channel.position() + n);
		remaining -= n;
		return n;
	}

	public FileChannel getFileChannel()
	{
		return channel;
	}
}
