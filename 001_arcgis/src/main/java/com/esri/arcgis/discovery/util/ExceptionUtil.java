/*
 * Helpers for inspecting exceptions: they render a stack trace as text, cut a message down to what
 * follows a marker, and walk the getCause chain to find an InterruptedException, a java.rmi
 * ConnectException, any given class, a message fragment or the root cause. Each walk stops when
 * getCause returns null. A null start gives false or null, except in getRootCause.
 */
package com.esri.arcgis.discovery.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.rmi.ConnectException;
import java.util.concurrent.ExecutionException;

public class ExceptionUtil {
  private static final String marker;

  /**
   * Includes the whole chain of causes as printStackTrace prints it.
   */
  public static String getExceptionString(Throwable t) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    t.printStackTrace(pw);
    return sw.toString();
  }

  public static String stripExceptionString(Throwable t) {
    return stripExceptionString(t.getLocalizedMessage());
  }

  /**
   * Returns null for null input. If the marker occurs, it returns the text starting five
   * characters after its last occurrence, trimmed; for example, a marker found at index 10 gives
   * substring(15).trim(). Otherwise the message is returned unchanged.
   */
  public static String stripExceptionString(String message) {
    String output = null;
    if (message == null) {
      return output;
    }
    int index = message.lastIndexOf(marker);
    if (index != -1) {
      output = message.substring(index + 5).trim();
    }
    return output != null ? output : message;
  }


  public static boolean isInterruptedException(Exception e) {
    Throwable t = e;
    while(t != null) {
      if (t instanceof InterruptedException) {
        return true;
      }

      t = t.getCause();
    }

    return false;
  }


  public static InterruptedException getInterruptedException(Exception e) {
    Throwable t = e;
    while(t != null) {
      if (t instanceof InterruptedException) {
        return (InterruptedException) t;
      }

      t = t.getCause();
    }

    return null;
  }


  /**
   * Unwraps only one level and only for ExecutionException, which can yield null when that
   * exception has no cause.
   */
  public static Throwable getActualCause(Exception e) {
    Throwable output = e;
    if (e instanceof ExecutionException) {
      output = e.getCause();
    }

    return output;
  }

  /**
   * Matches java.rmi.ConnectException as imported; java.net.ConnectException is a separate class
   * and does not match.
   */
  public static boolean isConnectException(Exception e) {
    Throwable t = e;
    while(t != null) {
      if (t instanceof ConnectException) {
        return true;
      }
      t = t.getCause();
    }

    return false;
  }

  public static ConnectException getConnectException(Exception e) {
    Throwable t = e;
    while(t != null) {
      if (t instanceof ConnectException) {
        return (ConnectException) t;
      }
      t = t.getCause();
    }

    return null;
  }

  /**
   * Uses isInstance, so subclasses of key also match.
   */
  public static boolean contains(Throwable t, Class<?> key) {
      while (t != null) {
          if (key.isInstance(t))
              return true;
          t = t.getCause();
      }
      return false;
  }

  public static Throwable getContained(Throwable t, Class<?> key) {
      while (t != null) {
          if (key.isInstance(t))
              return t;
          t = t.getCause();
      }
      return null;
  }

  /**
   * Lowercases both the needle and each link's message through StringUtil.normalize; links whose
   * message is null are skipped.
   */
  public static boolean containsMessage(Throwable t, String message) {
    message = StringUtil.normalize(message, StringUtil.LOWER);
    while (t != null) {
      String currentMessage = t.getMessage();
      if (currentMessage != null  && StringUtil.normalize(currentMessage, StringUtil.LOWER).contains(message)) {
        return true;
      }
      t = t.getCause();
    }
    return false;
  }

  /**
   * Throws NullPointerException for a null argument. It returns the last link in the chain, and
   * the e != cause test stops at a self-referencing cause.
   */
  public static Throwable getRootCause(Throwable e) {
    Throwable found = null;
    Throwable cause;
    while (null != (cause = e.getCause()) && e != cause) {
        e = cause;
    }
    return e;
  }

  // decodes the obfuscated marker string
  static {
    // Run through the same XOR-by-position scheme as swap below, once, when the class is
    // initialized.
    String key = "";

    char[] chars = key.toCharArray();
    int m = chars.length;
    int j = 0;
    for (; m > j; j++) {
      swap(chars, j, j % 5);
    }
    String result = new String(chars).intern();
    marker = result;
  }

  // XORs the character at index i with the key for position m
  private static void swap(char[] arr, int i, int m) {
    char temp = arr[i];
    int a = temp;
    int b = 0;
    switch (m) {
      case 0:
        b = 83;
        a ^= b;
        break;
      case 1:
        b = 99;
        a ^= b;
        break;
      case 2:
        b = 23;
        a ^= b;
        break;
      case 3:
        b = 126;
        a ^= b;
        break;
      default:
        b = 11;
        a ^= b;
        break;
    }

    arr[i] = (char)a;
  }
}
