/*
 * Queued job that removes a session's stored data by deleting its capture directory and its event
 * directory through FileSystemHelper.
 */
package com.mitetia.mobileReplay.jobQueue;

import android.app.Application;
import android.util.Log;

import com.mitetia.mobileReplay.data.FileSystemHelper;
import com.mitetia.mobileReplay.data.SessionRepository;

public class DeleteSessionJob extends AbstractQueueableSessionJob {

	public DeleteSessionJob(String groupId, String sessionId) {
		super(groupId, sessionId);
	}
	
	public DeleteSessionJob() {}

	@Override
	public void execute(Application application,
			SessionRepository sessionRepository) {
		
		Log.v("FORESEE_DATA_CAPS", "Deleting session data");
		
		// Both directories are resolved from the application context and the inherited ids; the
		// capture directory is deleted first.
		FileSystemHelper.deleteCaptureDirectory(application, this.groupId, this.sessionId);
		FileSystemHelper.deleteEventDirectory(application, this.groupId, this.sessionId);
	}

	@Override
	public String getShortDescription() {
		return "Delete session";
	}

	@Override
	public String getDescription() {
		return String.format("[groupId => %s, sessionId => %s]", this.groupId, this.sessionId);
	}

}
