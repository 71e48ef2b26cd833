package com.esri.arcgis.discovery.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * This class provides utility methods to work with Streams
 * 
 *
 */
public class StreamUtil {
	private static final String internedConstant = decode("");
	private static final int BUFFER_SIZE = 1024;
	private static final String[] messages = {
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode("")
	};

	//Decodes an encoded string with a repeating five character XOR key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 58;
					break;
				case 1:
					key = 25;
					break;
				case 2:
					key = 113;
					break;
				case 3:
					key = 32;
					break;
				default:
					key = 9;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	//\\//\\//\\ Reading methods \\\\\//\\\\

	/**
	 * read string from stream
	 * @param inStream input stream to be read
	 * @return string read from stream
	 * @throws Exception throw exception when inStream is null or something is wrong during the read process
	 */
	public static String readStringFromStream(InputStream inStream)throws Exception {
        if (inStream == null) {
            throw new NullPointerException(messages[4]);
        }

        InputStreamReader r = new InputStreamReader(inStream, messages[5]);
        BufferedReader reader = new BufferedReader(r);
        StringBuilder result = new StringBuilder();
        char buf[] = new char[BUFFER_SIZE];
        int amtRead;
        while((amtRead = reader.read(buf,0,BUFFER_SIZE)) != -1) {
            result.append(buf,0,amtRead);
        }
        return result.toString();
    }


    /**
     * Read all bytes from stream using a read buffer of the given length
     * @param inStream input stream to be read
     * @param length size of the read buffer.  A negative value uses the available bytes of a
     *   FileInputStream or a default size for other streams
     * @return bytes read from stream
     * @throws Exception throw exception when inStream is null or something is wrong during the read process
     */
    public static byte[] readBytesFromStream(InputStream inStream, int length) throws Exception {
    	if (inStream == null) {
            throw new NullPointerException(messages[6]);
        }

    	if (length < 0) {
    		if (inStream instanceof FileInputStream) {
    			length = ((FileInputStream)inStream).available();
            }else {
                length = BUFFER_SIZE;
            }
		}
    	
    	if (length == 0) {
			return new byte[0];
		}

    	ByteArrayOutputStream output = new ByteArrayOutputStream();
    	try {
            BufferedInputStream rd = new BufferedInputStream(inStream, 65535);
            BufferedOutputStream wrOs = new BufferedOutputStream(output, 65535);
            byte buf[] = new byte[length];
            int amtRead;
            while((amtRead = rd.read(buf,0,length)) != -1) {
            	wrOs.write(buf,0,amtRead);
            }
            wrOs.flush();

            return output.toByteArray();

		}finally{
			try {
			output.close();
			} catch (Exception e) { }  //No need to really do anything with this
		}
    }
    
    /**
     * read bytes from stream
     * @param inStream input stream to be read
     * @return bytes read from stream
     * @throws Exception throw exception when inStream is null or something is wrong during the read process
     */
    public static byte[] readBytesFromStream(InputStream inStream)throws Exception {
    	return readBytesFromStream(inStream, -1);
    }
  
    //\\//\\//\\\\ Writing methods \\\\\//\\\\

    /**
     * wrote data to stream
     * @param data data needed to be write into stream
     * @param outStream stream wrote to
     * @throws Exception throw exception when one of the parameters is null or something is wrong during the write process
     */
    public static void writeStringToStream(String data, OutputStream outStream) throws Exception {

        if ( (outStream == null) || (data == null)) {
            throw new NullPointerException(messages[2]);
        }
        BufferedOutputStream wrOs = new BufferedOutputStream(outStream);
        wrOs.write( data.getBytes( Charset.forName(messages[1])) );
        wrOs.flush();
        wrOs.close();

        //must close output stream
        outStream.close();
    }


    /**
     * wrote data to stream
     * @param data data needed to be write into stream
     * @param outStream stream wrote to
     * @throws NullPointerException throw exception when one of the parameters is null or something is wrong during the write process
     */
    public static void writeBytesToStream(byte[] data, OutputStream outStream) throws Exception {
        if ( (outStream == null) || (data == null)) {
            throw new NullPointerException(messages[0]);
        }
        BufferedOutputStream wrOs = new BufferedOutputStream(outStream);
        wrOs.write(data);
        wrOs.flush();
        wrOs.close();
 
        //must close output stream
        outStream.close();
    }

    /**
     * wrote data to stream
     * @param inStream data needed to be write into stream
     * @param outStream stream wrote to
     * @throws Exception throw exception when something is wrong during the read or write process
     */
    public static void writeToStream(InputStream inStream, OutputStream outStream) throws Exception{
        byte buf[] = new byte[BUFFER_SIZE];
        BufferedOutputStream wrOs = new BufferedOutputStream(outStream);
        BufferedInputStream rd = new BufferedInputStream(inStream);
        int amtRead;
        while((amtRead = rd.read(buf)) != -1) {
            wrOs.write(buf, 0, amtRead);
        }
        wrOs.flush();
        wrOs.close();
        rd.close(); 
    }

    /**
     * write data from inStream to outStream
     * @param inStream the input stream
     * @param outStream the output stream
     * @throws Exception throws exception when anything is wrong
     */
    public static void writeToStreamNoBuffer(InputStream inStream, OutputStream outStream) throws Exception{
        byte buf[] = new byte[BUFFER_SIZE];
        int amtRead;
        while((amtRead = inStream.read(buf)) != -1) {
            outStream.write(buf, 0, amtRead);
        }
        outStream.flush();
        outStream.close();
        inStream.close();
    }
    /**
     * write to stream.  this method does not close the streams
     * @param inStream
     * @param outStream
     * @throws Exception
     */
    public static void writeToStreamNoClose(InputStream inStream, OutputStream outStream) throws Exception{

    	byte buf[] = new byte[8192];
        int amtRead;
        while((amtRead = inStream.read(buf)) != -1) {
            outStream.write(buf, 0, amtRead);
        }
        outStream.flush();

    }



    //\\//\\//\\\\ Conversion methods \\\\\//\\\\

    /**
     * convert string to stream
     * @param data string will be converted to stream
     * @return converted Stream
     * @throws Exception cannot convert string to stream
     */
    public static InputStream convertToStream(String data) throws Exception{
    		byte[] d = data.getBytes( messages[3]);
    		ByteArrayInputStream x = new ByteArrayInputStream( d);
    		return x;
    }

}
