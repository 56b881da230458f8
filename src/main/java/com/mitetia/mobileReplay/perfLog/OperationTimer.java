/*
 * Measures one named operation in a session with wall-clock dates and sends the elapsed
 * milliseconds to PerfLogService in a started-service intent; call start, then end, then post.
 */
package com.mitetia.mobileReplay.perfLog;

import android.content.Context;
import android.content.Intent;

import com.mitetia.mobileReplay.services.PerfLogService;

import java.util.Date;

public class OperationTimer {
	private String operationName;
	private String sessionId;
	
	private Date startTime;
	private Date endTime;
	
	public OperationTimer(String operationName, String sessionId) {
		this.operationName = operationName;
		this.sessionId = sessionId;
	}
	
	public void start() {
		startTime = new Date();
	}
	
	public void end() {
		endTime = new Date();
	}
	
	public void post(Context context) {
		// Both dates must already be set; a start at 1000 ms and an end at 1250 ms gives 250.
		long durationInMilliseconds = endTime.getTime() - startTime.getTime();
		Intent logDuration = new Intent(context, PerfLogService.class);
		logDuration.putExtra("SESSION_ID", sessionId);
		logDuration.putExtra("OPERATION_TYPE", operationName);
		logDuration.putExtra("OPERATION_DURATION", durationInMilliseconds);
		context.startService(logDuration);
	}
}
