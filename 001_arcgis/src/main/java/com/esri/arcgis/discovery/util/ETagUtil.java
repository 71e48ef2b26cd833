/*
 * Keeps a per-name version stamp on disk, stored as a millisecond timestamp one second ahead of
 * the current time. It can write, read, compare, check and delete that stamp. Each public method
 * builds the file path the same way: the directory, a separator added only if it is missing, the
 * given name, and a suffix taken from the strings table. Writes and deletes go through the
 * filesystem lock classes, while reads and existence checks take no lock. Log output goes through
 * the optional static logger, and nothing is logged while that logger is null.
 */
package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.lock.filesystem.FSLock;
import com.esri.arcgis.discovery.lock.filesystem.FSLockManager;
import com.esri.arcgis.discovery.lock.filesystem.LockUtil;
import com.esri.arcgis.discovery.logging.Logger;

import java.io.File;
import java.io.FileNotFoundException;

public class ETagUtil {
  private static final String storedValue;
  /**
   * Filled once in the static block; entries 0, 1, 6, 8 and 12 are path suffixes and the others
   * are fragments joined into log messages.
   */
  private static final String[] strings;
  /**
   * Number of read attempts readETagWithRetries makes before giving up.
   */
  private static final int retryLimit = 10;
  private static final int defaultMaxRetryAttempts = 100;
  /**
   * When null, logMessage and logErrorStack do nothing.
   */
  private static Logger logger = null;

  public static void setLogger(Logger paramLogger) {
    logger = paramLogger;
  }


  public static long writeETag(String filePath, String fileName) throws Exception {
    return writeETag(filePath, fileName, defaultMaxRetryAttempts);
  }

  /**
   * Writes the whole given path plus strings[8] through LockUtil in a single attempt, with no
   * retry loop and no logging, and returns the stamp it wrote.
   */
  public static long writeETag(String fullFilePath) throws Exception{
        long timestamp = System.currentTimeMillis() + 1000;
        LockUtil.lockAndWriteFile(String.valueOf(timestamp), fullFilePath + strings[8]);

    return timestamp;
  }


  /**
   * Takes a write lock on the stamp file, then writes the stamp, retrying only
   * FileNotFoundException whose message contains strings[3]. With maxRetryAttempts of 100 it makes
   * at most 100 writes and rethrows the 100th failure. With 0 or less the loop never runs, so
   * nothing is written but the timestamp is still returned.
   */
  public static long writeETag(String filePath, String fileName, int maxRetryAttempts) throws Exception {
    long timestamp = 0;
    String completeFullPath = filePath;
    FSLock lock = null;

    int counter = 1;
    boolean retry = true;

    try {
      long now = System.currentTimeMillis();
      // The stamp is one second past now; for example, now = 5000 writes "6000".
      timestamp = now + 1000;

      completeFullPath = completeFullPath.endsWith(File.separator) ? completeFullPath : completeFullPath + File.separator;
      completeFullPath = completeFullPath + fileName + strings[6];

      lock = FSLockManager.writeLock(completeFullPath, 120000L);
      // A null lock is reported as the store being in use rather than waited on further.
      if (lock == null) {
        throw new Exception(CommonLogCode.STORE_IN_USE_ERR.message());
      }

      String eTagString = String.valueOf(timestamp);

      while (retry && counter <= maxRetryAttempts) {
        try {
          FileUtil.writeStringToFile(completeFullPath, eTagString, true);
          retry = false;
        }
        catch (FileNotFoundException ex) {
          // Once counter reaches maxRetryAttempts the test fails and the exception escapes the
          // loop.
          if (ex.getMessage().contains(strings[3]) && counter <= maxRetryAttempts - 1) {
            counter++;
            continue;
          }
          throw ex;
        }
      }// while

      // Here counter equals the number of write attempts made.
      logMessage(strings[2] + completeFullPath + strings[7] + counter + ThreadUtil.getStackTrace());
    }
    catch (Exception ex) {
      logMessage(strings[4] + completeFullPath + strings[5] + counter + ex.getLocalizedMessage());
      logErrorStack(ex);
      throw ex;
    }
    finally {
      // Releasing in finally frees the lock whether the write succeeded or threw; lock is still
      // null if the path building or the lock call failed.
      if (lock != null) {
        lock.release();
      }
    }

    return timestamp;
  }

  /**
   * Removes the stamp file whose name ends in strings[12] through LockUtil; failures are logged
   * and rethrown.
   */
  public static void deleteETag(String filePath, String fileName) throws Exception {
    String completeFullPath = filePath;
    try {
      completeFullPath = completeFullPath.endsWith(File.separator) ? completeFullPath : completeFullPath + File.separator;
      completeFullPath = completeFullPath + fileName + strings[12];

      LockUtil.lockAndDeleteFile(new File(completeFullPath));

      logMessage(strings[13] + completeFullPath + strings[11] + ThreadUtil.getStackTrace());
    }
    catch (Exception ex) {
      logMessage(strings[10] + completeFullPath + strings[9] + ex.getLocalizedMessage());
      logErrorStack(ex);
      throw ex;
    }
  }

  /**
   * Parses the whole file content as a long, so a missing file or content that is not just digits
   * throws to the caller.
   */
  public static long readETag(String filePath, String fileName) throws Exception {
    String completeFullPath = filePath;
    try {
      completeFullPath = completeFullPath.endsWith(File.separator) ? completeFullPath : completeFullPath + File.separator;
      completeFullPath = completeFullPath + fileName + strings[0];

      String output = FileUtil.readFileAsString(completeFullPath);
      long value = Long.parseLong(output);
      return value;
    }
    catch (Exception ex) {
      throw ex;
    }
  }

  /**
   * Makes up to 10 back-to-back attempts with no pause between them, catching any Throwable, and
   * returns -1 if all of them fail.
   */
  public static long readETagWithRetries(String filePath, String fileName) {
    long value = -1;
    int count = 0;
    while (count < retryLimit) {
      try {
        value = readETag(filePath, fileName);
        break;
      }
      catch (Throwable t) {
        count++;
      }
      // This line is reached only after a failed attempt, because a successful read breaks out of
      // the loop first.
      value = -1;
    }
    return value;
  }

  /**
   * Returns false both when the stamp differs and when it cannot be read, so a missing file looks
   * the same as a changed stamp.
   */
  public static boolean areETagsEqual(String filePath, String fileName, long knownETag) {
    try {
      long current = readETag(filePath, fileName);
      if (current != knownETag) {
        return false;
      }
      else {
        return true;
      }
    }
    catch (Throwable ex) {
      return false;
    }
  }

  public static boolean eTagExists(String filePath, String fileName) {
    String completeFullPath = filePath;
    try {
      completeFullPath = completeFullPath.endsWith(File.separator) ? completeFullPath : completeFullPath + File.separator;
      // The suffix here is strings[1], while readETag uses strings[0].
      completeFullPath = completeFullPath + fileName + strings[1];

      File f = new File(completeFullPath);
      return f.exists();
    }
    catch (Exception ex) {
      return false;
    }
  }

  public static void logMessage(String message) {
    if (logger != null) {
      logger.debug(message);
    }
  }

  public static void logErrorStack(Throwable t) {
    if (logger != null) {
      logger.debug(t);
    }
  }

  // decodes the obfuscated string table
  static {
    // Each entry goes through decode. Class initialization finishes before any static method runs,
    // so a later setLogger call is not undone by the reset below.
    storedValue = decode("");

    String[] cryptoStrings = new String[14];
    cryptoStrings[0] = decode("");
    cryptoStrings[1] = decode("");
    cryptoStrings[2] = decode("");
    cryptoStrings[3] = decode("");
    cryptoStrings[4] = decode("");
    cryptoStrings[5] = decode("");
    cryptoStrings[6] = decode("");
    cryptoStrings[7] = decode("");
    cryptoStrings[8] = decode("");
    cryptoStrings[9] = decode("");
    cryptoStrings[10] = decode("");
    cryptoStrings[11] = decode("");
    cryptoStrings[12] = decode("");
    cryptoStrings[13] = decode("");

    strings = cryptoStrings;
    logger = null;
  }

  /**
   * XORs each character with a key chosen by its index mod 5 and interns the result; applying it
   * twice gives back the input.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    int m = chars.length;
    int j = 0;
    for (; m > j; j++) {
      swap(chars, j, j % 5);
    }
    return new String(chars).intern();
  }

  // XORs the character at index i with the key for position m
  private static void swap(char[] arr, int i, int m) {
    char temp = arr[i];
    int a = temp;
    int b = 0;
    switch (m) {
      case 0:
        b = 18;
        a ^= b;
        break;
      case 1:
        b = 88;
        a ^= b;
        break;
      case 2:
        b = 78;
        a ^= b;
        break;
      case 3:
        b = 113;
        a ^= b;
        break;
      default:
        b = 77;
        a ^= b;
        break;
    }

    arr[i] = (char)a;
  }
}
