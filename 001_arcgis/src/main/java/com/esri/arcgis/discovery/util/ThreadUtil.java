package com.esri.arcgis.discovery.util;

import java.util.Map;

/**
 * Contains methods for working with Threads
 * 
 * This class provides utility methods to work with Threads
 * 
 *
 */
public class ThreadUtil {
    //Separator between the thread id and the thread name
    private static final String threadSeparator;
    
    static{
    	char[] temp36 = "".toCharArray();
    	//Decode with a repeating five character XOR key
    	for (int i = 0; i < temp36.length; i++) {
    		int key;
    		switch (i % 5) {
    			case 0:
    				key = 108;
    				break;
    			case 1:
    				key = 24;
    				break;
    			case 2:
    				key = 44;
    				break;
    			case 3:
    				key = 98;
    				break;
    			default:
    				key = 13;
    				break;
    		}
    		temp36[i] = (char) (temp36[i] ^ key);
    	}
    	threadSeparator = new String(temp36).intern();
    }

	/**
	 * Get stack trace from Thread.currentThread
	 * 
	 * @return stack trace output string
	 */
	public static String getStackTrace() {
		StringBuffer threadString = new StringBuffer("\n");

		for (StackTraceElement ste :  Thread.currentThread().getStackTrace()){
			threadString.append("\t" + ste.toString()+"\n");
		}

		return threadString.toString();
	}

	/**
	 * Get a stack trace from all known threads
	 * 
	 * @return stack trace output string
	 */
	public static String getStackTraceForAllThreads() {
		StringBuffer allThreadText = new StringBuffer("");
		
		StringBuffer threadString = null;
		
		for (Map.Entry<Thread, StackTraceElement[]> threadAndST: 
			 Thread.getAllStackTraces().entrySet()) {

			threadString = new StringBuffer();
			
			Thread thread = threadAndST.getKey();
			
			threadString.append (thread.getId() + 
					threadSeparator +
					thread.getName() +
					"\n");

			StackTraceElement[] st = threadAndST.getValue();

			for (StackTraceElement ste : st) {
				threadString.append("\t" + ste.toString()+"\n");
			}

			allThreadText.append(threadString);

		}

		return allThreadText.toString();
	}
}
