/*
 * Stages a zip archive in a uniquely named workspace under a parent directory, extracts it into a
 * subfolder named after the application, then copies that subfolder to a destination. Calls must
 * follow this order: one copySourceZip method, then unzipFileToFolder, then
 * copyFolderToDestination. The sourceCopied and unzipped flags enforce the order, and each method
 * throws if called out of turn. Every failure is logged at debug level and rethrown as an
 * Exception that wraps the cause. cleanup deletes the workspace and clears both flags so the
 * sequence can start again.
 */
package com.esri.arcgis.discovery.helpers;

import com.esri.arcgis.discovery.CommonMessages;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.portal.util.ZipUtil;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

public class UnzipHelper
{
	/**
	 * A random UUID is part of this path, so helpers sharing one parent directory never write into
	 * the same workspace.
	 */
	private String workspaceDir = null;
	private String unzipDir = null;
	private String zipPath = null;
	private Logger logger = null;
	/**
	 * Each flag is set only after its step succeeds, so a failed copy or unzip can be retried.
	 */
	private boolean sourceCopied = false;
	private boolean unzipped = false;

	// Encoded literals, decoded once when the class is loaded.
	private static final String[] TEXT = { decode(""), decode("") };

	/**
	 * XORs each character with a mask chosen by its index modulo 5, cycling through 124, 24, 36,
	 * 66 and 81; index 6, for example, uses 24. The result is interned.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			switch (i % 5)
			{
				case 0: mask = 124; break;
				case 1: mask = 24; break;
				case 2: mask = 36; break;
				case 3: mask = 66; break;
				default: mask = 81; break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}
	
	public UnzipHelper(String parentDirectory, String applicationName, Logger logger)
	{
		this.logger = logger;
		workspaceDir = parentDirectory + File.separator + TEXT[1] + UUID.randomUUID().toString();
		unzipDir = workspaceDir + File.separator + applicationName;
		// The archive path is the unzip folder path plus the TEXT[0] suffix, so it sits beside
		// that folder in the workspace.
		zipPath = unzipDir + TEXT[0];
	}

	public void copySourceZipAsFile(String sourceZipFilePath) throws Exception 
	{
		if (sourceCopied)
		{
			logMessage(CommonMessages.UNZIP_HELPER_CANNOT_PROCEED_COPY_SOURCE_ZIP.getMessage(sourceZipFilePath));
			throw new Exception(CommonMessages.UNZIP_HELPER_CANNOT_PROCEED_COPY_SOURCE_ZIP.getMessage(sourceZipFilePath));
		}
		
		// The workspace is created only when missing, and a failed mkdirs aborts before any copy
		// is attempted.
		if (!new File(workspaceDir).exists())
		{
			if (!new File(workspaceDir).mkdirs())
			{
				logMessage(CommonMessages.UNZIP_HELPER_CREATE_WORKSPACE_FAILED.getMessage(workspaceDir));
				throw new Exception(CommonMessages.UNZIP_HELPER_CREATE_WORKSPACE_FAILED.getMessage(workspaceDir));
			}
		}
		
		try
		{
			FileUtil.copyFile(sourceZipFilePath, workspaceDir, true);
			sourceCopied = true;
		}
		catch (Exception e)
		{
			logException(e);
			logMessage(CommonMessages.UNZIP_HELPER_COPY_SOURCE_ZIP_FAILED.getMessage(sourceZipFilePath, workspaceDir) + e.getLocalizedMessage());
			throw new Exception(CommonMessages.UNZIP_HELPER_COPY_SOURCE_ZIP_FAILED.getMessage(sourceZipFilePath, workspaceDir) + e.getLocalizedMessage(), e);
		}
	}
	
	public void copySourceZipAsStream(InputStream sourceZipStream) throws Exception 
	{
		if (sourceCopied)
		{
			logMessage(CommonMessages.UNZIP_HELPER_CANNOT_GET_SOURCE_ZIP_AS_STREAM.message());
			throw new Exception(CommonMessages.UNZIP_HELPER_CANNOT_GET_SOURCE_ZIP_AS_STREAM.message());
		}
		
		try
		{
			// The mkdirs result is ignored here; if the directory cannot be made, Files.copy fails
			// and the catch below reports it.
			new File(workspaceDir).mkdirs();
			// REPLACE_EXISTING overwrites any archive already at zipPath instead of failing.
			Files.copy(sourceZipStream, new File(zipPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
			sourceCopied = true;
		}
		catch (Exception e)
		{
			logException(e);
			logMessage(CommonMessages.UNZIP_HELPER_GET_SOURCE_ZIP_AS_STREAM_FAILED.message() + e.getLocalizedMessage());
			throw new Exception(CommonMessages.UNZIP_HELPER_GET_SOURCE_ZIP_AS_STREAM_FAILED.message() + e.getLocalizedMessage(), e);
		}
	}
	
	public void unzipFileToFolder() throws Exception 
	{
		if (!sourceCopied)
		{
			logMessage(CommonMessages.UNZIP_HELPER_CANNOT_PROCEED_TO_UNZIP.message());
			throw new Exception(CommonMessages.UNZIP_HELPER_CANNOT_PROCEED_TO_UNZIP.message());
		}
		
		// A second unzip into the same folder is refused until cleanup resets the flag.
		if (unzipped)
		{
			logMessage(CommonMessages.UNZIP_HELPER_CANNOT_UNZIP_AGAIN.getMessage(zipPath));
			throw new Exception(CommonMessages.UNZIP_HELPER_CANNOT_UNZIP_AGAIN.getMessage(zipPath));
		}
		
		try
		{
			ZipUtil.unzip(zipPath, unzipDir);
			unzipped = true;
		}
		catch (Exception e)
		{
			logException(e);
			logMessage(CommonMessages.UNZIP_HELPER_FAILED_TO_UNZIP.getMessage(zipPath) + e.getLocalizedMessage());
			throw new Exception(CommonMessages.UNZIP_HELPER_FAILED_TO_UNZIP.getMessage(zipPath) + e.getLocalizedMessage(), e);
		}
	}
	
	public void copyFolderToDestination(String path) throws Exception 
	{
		// No flag changes on success, so the extracted folder may be copied to several
		// destinations in turn.
		if (!sourceCopied || !unzipped)
		{
			logMessage(CommonMessages.UNZIP_HELPER_CANNOT_PROCEED_COPY_FOLDER.getMessage(unzipDir, path));
			throw new Exception(CommonMessages.UNZIP_HELPER_CANNOT_PROCEED_COPY_FOLDER.getMessage(unzipDir, path));
		}
		
		try
		{
			FileUtil.copyDir(unzipDir, path, true);
		}
		catch (Exception e)
		{
			logException(e);
			logMessage(CommonMessages.UNZIP_HELPER_FAILED_COPY_UNZIPPED_FOLDER_TO_DESTINATION.getMessage(unzipDir, path) + e.getLocalizedMessage());
			throw new Exception(CommonMessages.UNZIP_HELPER_FAILED_COPY_UNZIPPED_FOLDER_TO_DESTINATION.getMessage(unzipDir, path) + e.getLocalizedMessage(), e);
		}
	}
	
	public void cleanup()
	{
		FileUtil.deleteDirWithRetries(workspaceDir, 10, 1000L);
		// Clearing both flags makes a new copy step required before unzipping again.
		sourceCopied = false;
		unzipped = false;
	}
	
	private void logMessage(String message)
	{
		// Without a logger, messages are dropped and only the thrown exception reports the
		// failure.
		if (logger != null)
			logger.debug(message);
	}
	
	private void logException(Throwable error)
	{
		if (logger != null)
			logger.debug(error);
	}
}
