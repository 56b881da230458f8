/*
 * Queued job that deletes all session data through the repository; it carries only a group id,
 * used in its description and as its identifier.
 */
package com.mitetia.mobileReplay.jobQueue;

import android.app.Application;
import android.util.Log;

import com.mitetia.mobileReplay.data.SessionRepository;

public class DeactivateRecordingJob implements QueueableJob {

	private String groupId;

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	@Override
	public String getDescription() {
		return String.format("[groupId => %s]", groupId);
	}
	
	@Override
	public void execute(Application application,
			SessionRepository sessionRepository) {

		Log.d("FORESEE_JOB_QUEUE", "Deleting data directories");			
		
		sessionRepository.deleteData();
		
	}

	@Override
	public String getShortDescription() {
		return "Deactivate recording";
	}

	@Override
	public String getIdentifier() {
		// Null until setGroupId is called, since no constructor sets it.
		return this.groupId;
	}

}
