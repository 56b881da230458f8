package com.mitetia.mobileReplay.perfLog;

/***
 * Implements logic for capturing elapsed time for operations.
 *
 */
public interface PerfLogger {

	/***
	 * Log performance of one MobileReplay operation
	 * @param sessionId
	 * @param operationName
	 * @param durationInMilliseconds
	 */
	void logOperation(String sessionId, String operationName, long durationInMilliseconds);
}
