/*
 * A Tomcat valve that passes every request and response unchanged to the next valve in the
 * pipeline. Its only other work happens when the class loads: it logs at FINE and has ProcessUtil
 * write a PID file, with both strings produced by the two private helpers.
 */
package com.esri.arcgis.portal.util;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

import com.esri.arcgis.discovery.util.ExceptionUtil;

public class TomcatValve extends ValveBase {
  private static final Logger logger = Logger.getLogger(TomcatValve.class.getName());
  private static boolean initialized = false;

  static {
    // Runs once per class load; a failure is logged and rethrown as RuntimeException, which the
    // JVM wraps in ExceptionInInitializerError, so the valve class cannot be used.
    try {
      if (!TomcatValve.initialized) {
        TomcatValve.logger.log(Level.FINE, decodeToString(toXorChars("")));
        ProcessUtil.writePidFile(decodeToString(toXorChars("")));
        TomcatValve.initialized = true;
      }
    }
    catch (Exception ex) {
      TomcatValve.logger.log(Level.FINE, decodeToString(toXorChars("")) + ExceptionUtil.getExceptionString(ex));
      throw new RuntimeException(ex);
    }
  }

  public void invoke(Request request, Response response) throws IOException, ServletException {
    // Skipping this call would stop the request at this valve.
    getNext().invoke(request, response);
  }

  /**
   * A one-char string has its char XORed with 61; other strings pass through unchanged.
   */
  private static char[] toXorChars(String s) {
    char[] ch = s.toCharArray();
    if (ch.length < 2 && ch.length > 0)
      ch[0] ^= 61;
    return ch;
  }

  /**
   * XORs each char with a key picked by its index mod 5, then interns the result; a one-char input
   * is XORed once, at index 0.
   */
  private static String decodeToString(char[] ch) {
    int i1 = 0;
    int i = ch.length;
    boolean flag = i > 1 ? true : false;
    do
    {
label0:
    {
      if(!flag)
        break label0;
      boolean flag1 = i <= i1;
      if(!flag1)
        break label0;
      return (new String(ch)).intern();
    }
      char c = ch[i1];
      int j;
      switch (i1 % 5)
      {
        default:
          j = 61;
          break;

        case 0:
          j = 35;
          break;

        case 1:
          j = 18;
          break;

        case 2:
          j = 66;
          break;

        case 3:
          j = 109;
          break;
      }
      ch[i1] = (char)(c ^ j);
      i1++;
      flag = i <= i1;
    } while(true);
  }
}
