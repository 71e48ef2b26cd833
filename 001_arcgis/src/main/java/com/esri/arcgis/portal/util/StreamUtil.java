/*
 * Moves data between streams, byte arrays and strings. Readers pull an InputStream into a String
 * or byte array in chunks. Writers push a String, bytes or another stream into an OutputStream and
 * then close it. Charset names and null-check messages come from stringTable, which the static
 * block fills. Every copy loop stops after its first chunk when ProcessUtil.breakOnFirst is true.
 */
package com.esri.arcgis.portal.util;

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

public class StreamUtil {
  /**
   * Filled by the static block: slots 6, 3 and 0 name the charsets for reading text, writing text
   * and convertToStream, while slots 1, 2, 4 and 5 are exception messages.
   */
  private static final String[] stringTable;
  private static final String decodedString;
  private static final int BUFFER_SIZE = 1024;

  /** Reads text content from the stream. */
  public static String readStringFromStream(InputStream inputStream) throws Exception {
    if (inputStream == null)
      throw new NullPointerException(stringTable[5]);

    InputStreamReader streamReader;
    // Decodes with the charset in slot 6; neither the reader nor inputStream is closed here, so
    // the caller still owns the stream.
    streamReader = new InputStreamReader(inputStream, stringTable[6]);
    BufferedReader reader = new BufferedReader(streamReader);
    StringBuilder builder = new StringBuilder();
    char[] buffer = new char[BUFFER_SIZE];
    int read;
    while ((read = reader.read(buffer, 0, buffer.length)) != -1) {
      builder.append(buffer, 0, read);
      if (ProcessUtil.breakOnFirst)
        break;
    }
    return builder.toString();
  }

  public static byte[] readBytesFromStream(InputStream inputStream, int bufferSize) throws Exception {
    if (inputStream == null)
      throw new NullPointerException(stringTable[4]);

    // A negative size means choose one: a FileInputStream uses available(), so a 3000-byte file is
    // usually read in one chunk, and any other stream uses 1024.
    if (bufferSize < 0) {
      if (inputStream instanceof FileInputStream) {
        FileInputStream fis;
        fis = (FileInputStream)inputStream;
        bufferSize = fis.available();
      }
      else {
        bufferSize = BUFFER_SIZE;
      }
    }
    // Zero, whether passed in or reported by available(), returns an empty array without reading.
    if (bufferSize == 0)
      return new byte[]{};

    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    try {
      // Shadows the class field and sizes only the wrappers' internal buffers; bufferSize still
      // sets how much each read asks for.
      final int BUFFER_SIZE = 65535;
      BufferedInputStream biStream = new BufferedInputStream(inputStream, BUFFER_SIZE);
      BufferedOutputStream boStream = new BufferedOutputStream(byteStream, BUFFER_SIZE);

      byte[] buffer = new byte[bufferSize];
      int read;
      while ((read = biStream.read(buffer, 0, buffer.length)) != -1) {
        boStream.write(buffer, 0, read);
        if (ProcessUtil.breakOnFirst)
          break;
      }
      // Without this flush, bytes still held in boStream would be missing from toByteArray.
      boStream.flush();
      return byteStream.toByteArray();
    }
    finally {
      // Only the in-memory sink is closed; inputStream stays open.
      try {
        byteStream.close();
      }
      catch (Exception ignore) {}
    }
  }

  /**
   * Reads from the stream into a byte array. This method
   * blocks until the data is avaible.
   * @param inputStream the input stream
   */
  public static byte[] readBytesFromStream(InputStream inputStream) throws Exception {
    return readBytesFromStream(inputStream, -1);
  }

  /** Writes the text into the stream. */
  public static void writeStringToStream(String text, OutputStream outputStream) throws Exception {
    if (outputStream == null || text == null)
      throw new NullPointerException(stringTable[2]);

    BufferedOutputStream bufferedStream = new BufferedOutputStream(outputStream);
    byte[] bytes = text.getBytes(Charset.forName(stringTable[3]));

    bufferedStream.write(bytes);
    bufferedStream.flush();
    // Closing the passed stream too means the caller cannot write to outputStream after this
    // returns; writeBytesToStream does the same.
    bufferedStream.close();
    outputStream.close();
  }

  public static void writeBytesToStream(byte[] bytes, OutputStream outputStream) throws Exception {
    if (outputStream == null || bytes == null)
      throw new NullPointerException(stringTable[1]);
    BufferedOutputStream bufferedStream = new BufferedOutputStream(outputStream);
    bufferedStream.write(bytes);
    bufferedStream.flush();
    bufferedStream.close();
    outputStream.close();
  }

  public static void writeToStream(InputStream inputStream, OutputStream outputStream) throws Exception {
    byte[] buffer = new byte[BUFFER_SIZE];
    BufferedOutputStream bufferedStream = new BufferedOutputStream(outputStream);
    BufferedInputStream bufferedReader = new BufferedInputStream(inputStream);
    int read;
    // Copies 1024-byte chunks; closing the wrappers afterwards also closes both given streams.
    while ((read = bufferedReader.read(buffer)) != -1) {
      bufferedStream.write(buffer, 0, read);
      if (ProcessUtil.breakOnFirst)
        break;
    }
    bufferedStream.flush();
    bufferedStream.close();
    bufferedReader.close();
  }

  public static void writeToStreamNoBuffer(InputStream inputStream, OutputStream outputStream) throws Exception {
    byte[] buffer = new byte[BUFFER_SIZE];
    int read;
    // Same copy as writeToStream but without wrappers, then flushes and closes both streams.
    while ((read = inputStream.read(buffer)) != -1) {
      outputStream.write(buffer, 0, read);
      if (ProcessUtil.breakOnFirst)
        break;
    }
    outputStream.flush();
    outputStream.close();
    inputStream.close();
  }

  public static InputStream convertToStream(String text) throws Exception {
    // A null text throws NullPointerException from getBytes.
    return new ByteArrayInputStream(text.getBytes(stringTable[0]));
  }

  // Decodes the string constants.
  static {
    String[] table = new String[7];
    String decoded = null;
    char[] ch;
    char c;
    int i1;
    int i2 = 0;
    String s = "";
    int i3 = 6;
    decode:
    while (true) {
      ch = s.toCharArray();
      int i5 = ch.length;
      // strings longer than one character check the length first
      boolean flag = i5 > 1;
      int i = 0;
      while (!flag || i < i5) {
        flag = true;
        c = ch[i];
        // The XOR key depends on index mod 5, so index 7 uses the same key as index 2, which is 1.
        switch (i % 5) {
        default:
          i1 = 76;
          break;

        case 0:
          i1 = 110;
          break;

        case 1:
          i1 = 87;
          break;

        case 2:
          i1 = 1;
          break;

        case 3:
          i1 = 97;
          break;
        }
        ch[i] = (char)(c ^ i1);
        i++;
      }
      String s2 = (new String(ch)).intern();
      // i3 runs 6, -1, 0, 1, 2, 3, 4, 5: the first result goes to decodedString, the next seven
      // fill table[0] to table[6] in order, and case 5 leaves the loop.
      switch (i3) {
      default:
        table[i2] = s2;
        i2 = 1;
        s = "";
        i3 = 0;
        break;

      case 0:
        table[i2] = s2;
        i2 = 2;
        s = "";
        i3 = 1;
        break;

      case 1:
        table[i2] = s2;
        i2 = 3;
        s = "";
        i3 = 2;
        break;

      case 2:
        table[i2] = s2;
        i2 = 4;
        s = "";
        i3 = 3;
        break;

      case 3:
        table[i2] = s2;
        i2 = 5;
        s = "";
        i3 = 4;
        break;

      case 4:
        table[i2] = s2;
        i2 = 6;
        s = "";
        i3 = 5;
        break;

      case 5:
        table[i2] = s2;
        break decode;

      case 6:
        decoded = s2;
        s = "";
        i3 = -1;
        break;
      }
    }
    decodedString = decoded;
    stringTable = table;
  }
}
