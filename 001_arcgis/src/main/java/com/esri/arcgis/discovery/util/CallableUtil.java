/*
 * Polls a Boolean condition up to maxRetries times, sleeping between failures; an exception from
 * the condition counts as a failure, and if no attempt succeeds it throws with errorMessage.
 */
package com.esri.arcgis.discovery.util;

import java.util.concurrent.Callable;

public class CallableUtil {

	public static void retryUntil(final int maxRetries, 
								  final int waitBetweenAttemptsInMillis, 
								  final String errorMessage, 
								  final Callable<Boolean> retryCondition) throws Exception {
		
		boolean isOK = false;
		
		// If maxRetries is zero or less, no attempt runs, so isOK stays false and the method
		// throws straight away.
		for (int i = 0; i < maxRetries; ++i) {
			try {
				isOK = retryCondition.call();
			} catch (Exception e) {
				isOK = false;
			}
			
			if (isOK) {
				break;
			}
			
			Thread.sleep(waitBetweenAttemptsInMillis);
		}
		
		if (!isOK) {
			throw new Exception(errorMessage);
		}
	}
	
}
