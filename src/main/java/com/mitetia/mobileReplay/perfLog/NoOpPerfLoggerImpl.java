package com.mitetia.mobileReplay.perfLog;

/**
 * Performance logger that discards every operation. no-op.
 */
public class NoOpPerfLoggerImpl implements PerfLogger {

	/**
	 * Accepts every call and records nothing, so callers can keep logging calls in place without a
	 * check.
	 */
	@Override
	public void logOperation(String sessionId, String operationType,
			long durationInMilliseconds) {
	}

}
