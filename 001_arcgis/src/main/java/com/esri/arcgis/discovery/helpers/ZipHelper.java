/*
 * Stages a copy of a source folder inside a fresh per-instance temporary folder, zips that copy,
 * and then either copies the archive to a destination folder or opens it as a stream. The two
 * flags enforce the call order: copySourceFolder, then zipFolderToFile, then a delivery method.
 * Calls made out of order, and a second copy or zip, log a debug message and throw. cleanup
 * deletes the temporary folder and clears the flags, so the same instance can run the sequence
 * again. Precondition failures and copy or zip failures are logged through the optional logger,
 * then rethrown with the cause attached.
 */
package com.esri.arcgis.discovery.helpers;

import com.esri.arcgis.discovery.CommonMessages;
import org.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.portal.util.ZipUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.UUID;

public class ZipHelper 
{    
   
    /**
     * Per-instance folder made unique by a random UUID, so helpers sharing one root path do not
     * collide; cleanup deletes it as a whole.
     */
    private String tempDir = null;
    private String stagingDir = null;
    private String zipPath = null;
    private Logger logger = null;
    
    /**
     * Progress flags: zipped can only become true after sourceCopied, and cleanup clears both.
     */
    private boolean sourceCopied = false;
    private boolean zipped = false;
    
    public ZipHelper(String rootTempPath, String zipFileName, Logger logger)
    {
        // allocate unique folder with in rootTempPath
        this.logger = logger;
        // For root "/tmp" and zip name "site", tempDir is "/tmp/" plus NAME_PARTS[1] plus a UUID,
        // stagingDir is that folder plus "/site", and zipPath is stagingDir with NAME_PARTS[0]
        // appended.
        tempDir = rootTempPath + File.separator + NAME_PARTS[1] + UUID.randomUUID().toString();
        stagingDir = tempDir + File.separator + zipFileName;
        zipPath = stagingDir + NAME_PARTS[0];
    }
    
    public void copySourceFolder(String srcFolder, FileFilter excludeFilter) throws Exception
    {
       // A second copy is refused until cleanup resets the flag, so two sources are never mixed in
       // one staging folder.
       if(sourceCopied)
       {
           logDebug(CommonMessages.ZIP_HELPER_CANNOT_PROCEED_COPY_SOURCE_FOLDER.getMessage(srcFolder));
           throw new Exception(CommonMessages.ZIP_HELPER_CANNOT_PROCEED_COPY_SOURCE_FOLDER.getMessage(srcFolder));
       }
       
       // Removes leftovers from an earlier failed copy, since sourceCopied stays false when
       // copyDir throws partway through.
       cleanup();
       
       try
       {
           FileUtil.copyDir(srcFolder, stagingDir, false, excludeFilter);
           
           // Set only after copyDir returns, so a failed copy leaves the helper in its not-copied
           // state.
           sourceCopied = true;
           
       }
       catch(Exception ex)
       {
           logDebug(ex);
           // Joins the formatted message with the cause's localized text; the original exception
           // is kept as the cause of the rethrown one.
           String msg = CommonMessages.ZIP_HELPER_COPY_SOURCE_FOLDER_FAILED.getMessage(srcFolder, stagingDir) + ex.getLocalizedMessage();
           logDebug(msg);
           throw new Exception(msg, ex); 
       }    
    }
    
    public void zipFolderToFile() throws Exception
    {
       if(!sourceCopied)
       {
           logDebug(CommonMessages.ZIP_HELPER_CANNOT_PROCEED_TO_ZIP.message());
           throw new Exception(CommonMessages.ZIP_HELPER_CANNOT_PROCEED_TO_ZIP.message());
       }
       
       if(zipped)
       {
           logDebug(CommonMessages.ZIP_HELPER_CANNOT_ZIP_AGAIN.getMessage(zipPath));
           throw new Exception(CommonMessages.ZIP_HELPER_CANNOT_ZIP_AGAIN.getMessage(zipPath));
       }
       
       try
       {
           // Reads the staged folder and writes the archive to zipPath; zipped stays false if this
           // throws.
           ZipUtil.zip(stagingDir, zipPath);
           
           zipped = true;
           
       }
       catch(Exception ex)
       {
           logDebug(ex);
           String msg = CommonMessages.ZIP_HELPER_FAILED_TO_ZIP.getMessage(stagingDir) + ex.getLocalizedMessage();
           logDebug(msg);
           throw new Exception(msg, ex); 
       }    
    }
    
    public void copyZipFileToDestination(String destFolder) throws Exception
    {
       if(!sourceCopied || !zipped)
       {
           logDebug(CommonMessages.ZIP_HELPER_CANNOT_PROCEED_COPY_ZIP.getMessage(stagingDir, destFolder));
           throw new Exception(CommonMessages.ZIP_HELPER_CANNOT_PROCEED_COPY_ZIP.getMessage(stagingDir, destFolder));
       }
       
       // mkdirs also creates missing parent folders, and its false result is turned into a logged
       // exception.
       if(!(new File(destFolder).exists())) // create destination folder if it does not exist.
       {
           if(!new File(destFolder).mkdirs())
           {
               logDebug(CommonMessages.ZIP_HELPER_CREATE_DESTINATION_ZIP_PATH_FAILED.getMessage(destFolder));
               throw new Exception(CommonMessages.ZIP_HELPER_CREATE_DESTINATION_ZIP_PATH_FAILED.getMessage(destFolder));
           }
       }

       try
       {
           // The archive is copied, not moved, so it stays in the temporary folder until cleanup.
           FileUtil.copyFile(zipPath, destFolder, true);
           
       }
       catch(Exception ex)
       {
           logDebug(ex);
           String msg = CommonMessages.ZIP_HELPER_FAILED_COPY_ZIP_TO_DESTINATION.getMessage(zipPath, destFolder) + ex.getLocalizedMessage();
           logDebug(msg);
           throw new Exception(msg, ex); 
       }    
    }
    
    public InputStream getZipFileAsInputStream() throws Exception
    {
       try
       {
           // The stream is only opened once the folder has been both copied and zipped.
           if(!sourceCopied || !zipped)
           {
               logDebug(CommonMessages.ZIP_HELPER_CANNOT_GET_ZIP_AS_STREAM.getMessage(stagingDir));
               throw new Exception(CommonMessages.ZIP_HELPER_CANNOT_GET_ZIP_AS_STREAM.getMessage(stagingDir));
           }
           
       }
       catch(Exception ex)
       {
           throw ex; 
       }  
       
       // The caller owns the returned stream and must close it; the file it reads is deleted by
       // cleanup.
       return new FileInputStream(zipPath);
    }

    public void cleanup()
    {
        // Deletes the whole temporary folder, passing 10 and 1000L as the retry arguments, then
        // clears both flags.
        FileUtil.deleteDirWithRetries(tempDir, 10, 1000L);
        sourceCopied = false;
        zipped = false;
    }
    
    private void logDebug(String str)
    {
        // With a null logger, debug output is silently dropped.
        if(logger != null) logger.debug(str);
    }
    
    private void logDebug(Throwable th)
    {
        if(logger != null) logger.debug(th);
    }

   public static int instanceCount = 0;
   private static final String[] NAME_PARTS;
   
   /**
    * Both name parts are computed once, at class load, before any constructor can read them.
    */
   static 
   {
      String[] parts = new String[2];
      parts[0] = decode("");
      parts[1] = decode("");
      NAME_PARTS = parts;
   }

   // Decodes an obfuscated string literal with a repeating XOR key.
   private static String decode(String encoded) 
   {
      // Each character is XORed with one of five keys chosen by its index mod 5; index 7 gives 7 %
      // 5 = 2, so key 69. The result is interned.
      char[] chars = encoded.toCharArray();
      for (int i = 0; i < chars.length; i++) 
      {
         int key;
         switch (i % 5) 
         {
            case 0:
               key = 85;
               break;
            case 1:
               key = 101;
               break;
            case 2:
               key = 69;
               break;
            case 3:
               key = 124;
               break;
            default:
               key = 60;
               break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
   }

}
