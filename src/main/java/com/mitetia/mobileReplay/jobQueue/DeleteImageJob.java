/*
 * Queued job that deletes one named image from a session's stored data, using the group and
 * session ids held by the base class.
 */
package com.mitetia.mobileReplay.jobQueue;

import android.app.Application;

import com.mitetia.mobileReplay.data.SessionRepository;

public class DeleteImageJob extends AbstractQueueableSessionJob {

	private String imageName;
	
	public DeleteImageJob(String groupId, String sessionId, String imageName) {
		super(groupId, sessionId);
		this.imageName = imageName;
	}
	
	/**
	 * Leaves imageName null, so setImageName must be called before execute.
	 */
	public DeleteImageJob() {}

	@Override
	public void execute(Application application,
			SessionRepository sessionRepository) {
		sessionRepository.deleteImage(groupId, sessionId, this.imageName);
	}

	@Override
	public String getShortDescription() {
		return "Delete image";
	}

	@Override
	public String getDescription() {
		return String.format("[imageName => %s]", this.imageName);
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

}
