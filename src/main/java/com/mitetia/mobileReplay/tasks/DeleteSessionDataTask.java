/*
 * Background AsyncTask that deletes the capture and event directories for one group and session
 * id, then logs the deletion. It returns nothing and reports no failure to the caller.
 */
package com.mitetia.mobileReplay.tasks;

import android.app.Application;
import android.os.AsyncTask;

import com.mitetia.mobileReplay.data.FileSystemHelper;
import com.mitetia.mobileReplay.util.LogUtil;

public class DeleteSessionDataTask extends AsyncTask<Void, Void, Void> {
	private Application context;
	private String groupId;
	private String sessionId;
	
	public DeleteSessionDataTask(Application context, String groupId, String sessionId) {
		this.context = context;
		this.groupId = groupId;
		this.sessionId = sessionId;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		FileSystemHelper.deleteCaptureDirectory(context, groupId, sessionId);
		FileSystemHelper.deleteEventDirectory(context, groupId, sessionId);		
		LogUtil.d("Session deleted");
		
		return null;
	}

}
