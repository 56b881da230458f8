package com.mitetia.mobileReplay.perfLog;

/***
 * Implements logic for capturing elapsed time for operations.
 *
 */
public interface PerfLogger {

	/***
	 * Log performance of one MobileReplay operation
	 * @param timeStampInMilliseconds
	 * @param operationName
	 * @param durationInMilliseconds
	 */
	void logOperation(String timeStampInMilliseconds, String operationName, long durationInMilliseconds);
}
