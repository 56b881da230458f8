/*
 * Sends each operation's type and duration to the verbose Android log under a fixed tag; the
 * session id is ignored.
 */
package com.mitetia.mobileReplay.perfLog;

import android.util.Log;

/***
 * Writes operation durations to LogCat.
 */
public class PerfLoggerLogCatImpl implements PerfLogger {

	@Override
	public void logOperation(String sessionId, String operationType,
			long durationInMilliseconds) {
		Log.v("FORESEE_PERF_LOG", String.format("Operation (%s) logged at %d ms", operationType, durationInMilliseconds));
	}

}
