/*
 * Builds an in-memory jar from named text entries, and adds a jar plus the jars named in its
 * manifest Class-Path to the system class loader. createEJBJarFile writes each map entry behind
 * the manifest from createDefaultManifest. loadJar adds URLs by reflectively invoking a
 * URLClassLoader method on the system loader, then reads the jar's main attributes through a
 * JarURLConnection. Entry prefixes, charset names, the manifest text, the method name and the URL
 * parts all come from stringTable, which the static block fills when the class loads.
 */
package com.esri.arcgis.discovery.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Common Utility Methods for JAR file operations
 */
public class JarUtil 
{

  /**
   * Returns an array of bytes of a jar file that contains the given set of files with their text. 
   * Each ejb file text is described as string and the ejb name as key.
   */
  public static byte[] createEJBJarFile(Map<String, String> filesToBeJarred)  throws Exception
  {
    // Declared outside the try so the finally block can close the stream even when writing an
    // entry throws.
    JarOutputStream outputJarFile = null;

    try
    {
      Manifest mainfestFile = createDefaultManifest();
      ByteArrayOutputStream out_stream =  new ByteArrayOutputStream();
      // Passing the manifest to the constructor writes it as the jar's first entry, ahead of every
      // file entry.
      outputJarFile = new JarOutputStream(out_stream, mainfestFile);
      Iterator<String> iterator = filesToBeJarred.keySet().iterator();

      while (iterator.hasNext())
      {
        String ejbName = iterator.next();
        // Each entry name is the fixed prefix in stringTable[5] followed by the map key.
        outputJarFile.putNextEntry(new JarEntry(stringTable[5] + ejbName));
        // A null map value throws NullPointerException here, and the finally block still closes
        // the stream.
        byte [] fromByte = filesToBeJarred.get(ejbName).getBytes(Charset.forName(stringTable[6]));
        outputJarFile.write(fromByte, 0, fromByte.length);
        outputJarFile.closeEntry();
      }
      
      outputJarFile.flush();
      // finish writes the archive's central directory, so the bytes read on the next line form a
      // complete jar; reading them before finish would give a truncated archive.
      outputJarFile.finish();
      return out_stream.toByteArray();
    }
    finally
    {
        try
        {
            if(outputJarFile != null)
            {
                outputJarFile.close();
            }
        }
        catch (Exception e)
        {
          throw e;
        }
    }
  }

  /**
   * Returns the default manifest.
   */
  private static Manifest createDefaultManifest() throws Exception
  {
    Manifest manifestFile = null;
    ByteArrayInputStream byteArrayInputStream = null;
    
    try
    {
      // The manifest text is one constant from stringTable[4], turned into bytes with the charset
      // named in stringTable[3] and parsed by Manifest.
      StringBuffer sbManifest = new StringBuffer();
      sbManifest.append(stringTable[4]);
      byteArrayInputStream = new ByteArrayInputStream(sbManifest.toString().getBytes(stringTable[3]));
      manifestFile = new Manifest(byteArrayInputStream);
    }
    finally
    {
      try
      {
        if(byteArrayInputStream != null)
        {
          byteArrayInputStream.close();
        }
      }
      catch (Exception e)
      {
        throw e;
      }
    }
    
    return manifestFile;
  }

    /**
     * Dynamically load the jar file by loading all the jars within its Class-Path.
     */
    public static void loadJar(final String externalJarPath) throws NoSuchMethodException, IOException, InvocationTargetException, IllegalAccessException
    {
      File targetJarFile = new File(externalJarPath);

      //Set up the class loader
      URLClassLoader sysLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();

      //Add the jar to the system class loader through its protected URL adding method
      Class sysLoaderClass = URLClassLoader.class;
      // getDeclaredMethod finds the URL-taking method even though it is not public, and
      // setAccessible lets invoke call it on the system loader; the cast just above throws
      // ClassCastException when the system loader is not a URLClassLoader.
      Method method = sysLoaderClass.getDeclaredMethod(stringTable[1], new Class[] { URL.class });
      method.setAccessible(true);
      method.invoke(sysLoader, new Object[]{targetJarFile.toURI().toURL()});

      //If needed, load all included jar within the Class-path attribute within main jar
      // retrieve the manifest file
      Attributes attrs;
      // The file URL is wrapped in the prefix and suffix from stringTable to form a URL that opens
      // as a JarURLConnection, from which the main manifest attributes are read.
      URL url = new URL(stringTable[2] + targetJarFile.toURI().toURL() + stringTable[0]);
      JarURLConnection jarConnection = (JarURLConnection)url.openConnection();
      attrs = jarConnection.getMainAttributes();

      if (attrs != null)
      {
        // Class-Path lists space-separated jar paths; when the attribute is absent, only the main
        // jar is added.
        String classPath = attrs.getValue(Attributes.Name.CLASS_PATH);
        if(classPath != null)
        {
          StringTokenizer tokenizer = new StringTokenizer(classPath," ");
          while(tokenizer.hasMoreTokens())
          {
            String nextFile = tokenizer.nextToken();
            if(nextFile.contains(""))
            {
              nextFile = nextFile.replace("",File.separator);
            }
            else if(nextFile.contains(""))
            {
              nextFile = nextFile.replace("",File.separator);
            }
            // Determine the file to load
            File jarFile = null;
            // Absolute entries are used as they are; relative ones are resolved in the else
            // branch.
            if(new File(nextFile).isAbsolute())
            {
              jarFile = new File(nextFile);
            }
            else
            {
              // Determine the fully qualified path for JVM to load JAR file.
              String curJarPath = externalJarPath.substring(0, externalJarPath.lastIndexOf(File.separator)+1) + nextFile;
              // Resolves against the directory of externalJarPath: "/opt/app/main.jar" with entry
              // "lib/a.jar" gives "/opt/app/lib/a.jar", then canonicalized; with no separator in
              // the path, lastIndexOf returns -1 and the entry resolves against the working
              // directory.
              jarFile = new File(curJarPath).getCanonicalFile();
            }
            // Add the jar to the classpath
            method.invoke(sysLoader, new Object[]{jarFile.toURI().toURL()});
          }
        }
      }
    }

  /************************************************************************************
   * Decodes the string table.
   ************************************************************************************/
  private static final String[] stringTable;
  
  /**
   * Fills seven slots in order: versionPointer starts at -1, so the default case stores slot 0,
   * cases 0 to 4 store slots 1 to 5 while advancing position and versionPointer, and case 5 stores
   * slot 6 and leaves the loop.
   */
  static 
  {
    final String[] stringTable_ = new String [7];
    String []currentTable = stringTable_;
    String id = "";
    int position = 0;
    int versionPointer = -1;
    decode:
    for(;;)
    {
      char[] stringArray = id.toCharArray();
      int stringLength = stringArray.length;
      int keyIndex = 0;

      // Each character is XORed with a five-value key; the first character is always decoded
      do
      {
        // The key depends only on keyIndex modulo 5, so characters five places apart are XORed
        // with the same constant.
        stringArray[keyIndex] = (char)(stringArray[keyIndex] ^ ((keyIndex % 5 == 0) ? 122 : (keyIndex % 5 == 1) ? 112 : (keyIndex % 5 == 2) ?
          75 : (keyIndex % 5 == 3) ? 98 : 5));
        ++keyIndex;
      }
      while(keyIndex < stringLength);

      String decrypted = new String(stringArray).intern();
      switch (versionPointer)
      {
        case 0:
          currentTable[position] = decrypted;
          currentTable = stringTable_;
          position = 2;
          id = "";
          versionPointer = 1;
          continue;
        case 1:
          currentTable[position] = decrypted;
          currentTable = stringTable_;
          position = 3;
          id = "";
          versionPointer = 2;
          continue;
        case 2:
          currentTable[position] = decrypted;
          currentTable = stringTable_;
          position = 4;
          id = "";
          versionPointer = 3;
          continue;
        case 3:
          currentTable[position] = decrypted;
          currentTable = stringTable_;
          position = 5;
          id = "";
          versionPointer = 4;
          continue;

        case 4:
          currentTable[position] = decrypted;
          currentTable = stringTable_;
          position = 6;
          id = "";
          versionPointer = 5;
          continue;

        case 5:
          currentTable[position] = decrypted;
          break decode;

        default:
          currentTable[position] = decrypted;
          currentTable = stringTable_;
          position = 1;
          id = "";
          versionPointer = 0;
          continue;
      }
    }
    // Assigned only after the loop, so the final field is set once, with all seven slots filled.
    stringTable = stringTable_;

  }

}
