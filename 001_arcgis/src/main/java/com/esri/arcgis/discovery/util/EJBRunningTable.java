package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.lock.filesystem.FSLock;
import com.esri.arcgis.discovery.lock.filesystem.FSLockManager;

import java.io.File;
import java.io.FileFilter;
import java.util.HashSet;

/**
 * central class for organizing the files and file based locks for each service's JVM's.
 * each time a JVM starts a service, a file representing that JVM is stored. 
 * Since there is the possibility that this file needs to be read and/or written concurrently
 * by multiple JVMs, any access to the files should be done under lock.
 *
 */
public class EJBRunningTable {
	
	private static final String[] pathParts = new String[]{"", "", "", "", "", "", "", "", ""};
	
	private static final String auxText3 = "";
	private static final String auxText1 = "";
	private static final String auxText2 = "";
	private static boolean servicesStarted = false;
	
    private static final long LOCK_TIMEOUT_MILLIS = 60 * 1000;   // 60 seconds
    
    protected String tablePath = null;
    protected String recyclingPath = null;
    protected String fqsn = null;
    private String runtimeDir = null;
	
	/**
	 * creates an instance of the table for the given service, 
	 * and prepares the path to store information for that service
	 */
	public EJBRunningTable(final String folderName,
						   final String serviceName,
						   final String serviceTypeName,
						   final String runtimeDir) throws Exception {
        
        fqsn = ServiceNameBuilder.buildFQServiceName(folderName, serviceName, serviceTypeName);
        this.runtimeDir = runtimeDir;
       
        tablePath = runtimeDir + File.separator + pathParts[6] + File.separator;
        if (!isBlank(folderName)) {
        	 tablePath += folderName + File.separator;
        }
        tablePath += serviceName + "" + serviceTypeName + File.separator;
        
        recyclingPath = tablePath + pathParts[7] + File.separator;
	}
	
	public String[] getContextIDs() throws Exception {
		File tableDir = null;
		HashSet<String> contextIDs = new HashSet<String>();
		
		tableDir = new File(tablePath);
		File[] files = tableDir.listFiles();
			
		if ((files != null) && (files.length > 0)) {
			for (File file : files) {
				if (!file.getName().startsWith(pathParts[0])) {
					String str = FileUtil.readFileAsString(file.getAbsolutePath());
					contextIDs.add(str);
				}
			}
		}
	    
		return contextIDs.toArray(new String[0]);
	}
	
	
	public int getNumAttempts() {
		File tableDir = new File(tablePath);
		File[] files = tableDir.listFiles();
		
		return ((files != null) ? files.length : 0);	
	}
	
	
	public static void clean(String runtimeDir) {
		try {
			FileUtil.deleteDir(runtimeDir + File.separator + pathParts[1]);
			EJBRunningTable.setServicesStarted(false);
		} catch (Exception ex) {
		}
	}
	
	/**
	 * creates the folder to store the files (start records) associated with this table instance 
	 * @throws Exception
	 */
	public void createTable() throws Exception {
		final File tableFile = new File(tablePath);
		if (!tableFile.exists()) {
			tableFile.mkdirs();
		}
	}

	/**
	 * deletes the folder and any files (start records) contained in that folder
	 */
	public void deleteTable() {
		FileUtil.deleteDir(tablePath);
	}

	/**
	 * writes the context id to a file that represents the JVM starting the given service (instance)	 
	 */
	public void registerInstance(final String contextID, final String serviceID) {
		
		FSLock lock = null;
		File instanceFile = null;
		
		try {
			instanceFile = new File(tablePath + serviceID);
			
			if (!instanceFile.exists()) {
				instanceFile.createNewFile();
			}

			FileUtil.writeStringToFile(instanceFile.getAbsolutePath(), contextID, true);	
			
		} catch (Exception ex) {
		} finally {
			if (lock != null) {
				lock.release();
			}
		}		
	}
	
	/**
	 * removes the file that represents the JVM starting the given service
	 */
	public void unregisterInstance(final String serviceID) {

		FSLock lock = null;
		
		try {
			lock = acquireLock(LOCK_TIMEOUT_MILLIS);
			
			File instanceFile = new File(tablePath + serviceID);
			if (instanceFile.exists()) {
				instanceFile.delete();
			}
			
			instanceFile = new File(tablePath + serviceID + pathParts[8]);
			if (instanceFile.exists()) {
				instanceFile.delete();
			}

		} catch (Exception ex) {			
		} finally {
			if (lock != null) {
				lock.release();
			}
		}
	}

	/**
	 * starts the "attempt" to recycle services associated with this table instance
	 * this involves moving all files that represent an instance started by a now crashed 
	 * JVM to a "to be recycled" directory 
	 */
	public int beginRecycling() {

		FSLock lock = null;
		File []files = null;
		
		try {
			lock = acquireLock(LOCK_TIMEOUT_MILLIS);
		
			File tableDir = new File(tablePath);
			files = tableDir.listFiles(new RecyclingFilter(false));
	
			if ((files != null) && (files.length > 0)) {
				for (File file : files) {
					File instanceRecord = new File(file.getPath() + pathParts[2]);
					file.delete();
					instanceRecord.createNewFile();
				}
			}
			
			return ((files != null) ? files.length : 0);
		} catch (Exception ex) {
			return 0;
		} finally {
			if (lock != null) {
				lock.release();
			}
		}
	}
	
	/**
	 * recycles a single service. 
	 */
	public boolean startInstanceRecycling(final String serviceID) {
		
		FSLock lock = null;
		
		try {
			File instanceFile = new File(tablePath + serviceID + pathParts[3]);
			if (instanceFile.exists()) {
				
				lock = acquireLock(LOCK_TIMEOUT_MILLIS);
				
				File recyclingDir = new File(recyclingPath);
				if (!recyclingDir.exists() && recyclingDir.mkdirs()) {
					return instanceFile.renameTo(new File(recyclingPath + serviceID + pathParts[4]));
				}
			}	
			
			return false;
		} catch (Exception ex) {
			return false;
		} finally {
			if (lock != null) {
				lock.release();
			}
		}	
	}
	
	/**
	 * ends recycling of all services associated with this table instance
	 */
	public void finishInstanceRecycling(final String serviceID) {
		
		FSLock lock = null;
		
		try {
			lock = acquireLock(LOCK_TIMEOUT_MILLIS);
			FileUtil.deleteDir(recyclingPath);	
		} catch (Exception ex) {
		} finally {
			if (lock != null) {
				lock.release();
			}
		}		
	}
	
	
	private boolean isBlank(String text) {
		return ((text == null) || text.length() == 0 || text.equalsIgnoreCase(""));
	}
	
	private FSLock acquireLock(final long timeoutMillis) throws Exception {
		final String lockFile = tablePath + pathParts[5];
		FSLock lock = null;

		if (new File(tablePath).exists()) {
			lock = FSLockManager.getInstance().globalExclusiveLock(lockFile, timeoutMillis);
			if (lock == null) {
				throw new Exception(CommonLogCode.FOLDER_IN_USE.params(tablePath).message());
			}
		}
		
		return lock;
	}
	
	private class RecyclingFilter implements FileFilter {
		
		private static final String[] suffixes = new String[] {"", "", ""};
		
		boolean matchSuffixes = false;
		
		RecyclingFilter(boolean matchSuffixes) {
			this.matchSuffixes = matchSuffixes;
		}
		
		@Override
		public boolean accept(File f) {
			if (f.isDirectory()) {
				return false;
			}

			String fileName = StringUtil.normalize(f.getAbsolutePath(), StringUtil.LOWER);
			if (fileName.endsWith(suffixes[1]) || fileName.endsWith(suffixes[0])) {
				return false;
			}
				
			return (matchSuffixes ? fileName.endsWith(suffixes[2]) : !fileName.endsWith(suffixes[2]));
		}
	}
	
	public static boolean areServicesStarted() {
		return servicesStarted;
	}

	public static void setServicesStarted(boolean servicesStarted) {
		EJBRunningTable.servicesStarted = servicesStarted;
	}	
}
