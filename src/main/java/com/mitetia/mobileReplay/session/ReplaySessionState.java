package com.mitetia.mobileReplay.session;

import android.app.Activity;
import android.app.Application;

import com.mitetia.mobileReplay.jobQueue.JobQueueService;

/**
 * One callback set per session state. Each event method takes the SessionStateContext it acts on
 * instead of the state holding one.
 */
public interface ReplaySessionState {

	/**
	 * Invoked when the application is started.
	 */
	public void onApplicationStarted(Application app, SessionStateContext context);

	/**
	 * Invoked when the application is exited.
	 */
	void onApplicationExited(Application app, SessionStateContext context);
	
	public void onTimeout(Application app, SessionStateContext context);

	/**
	 * Invoked when an activity is resumed.
	 */
	public void onActivityResumed(Activity activity, SessionStateContext context);
	
	/**
	 * Invoked when an activity is paused.
	 */
	public void onActivityPaused(Activity activity, SessionStateContext context);
	
	public void onSessionStarted(Application app, SessionStateContext ctx);
	
	public void onSessionEnded(Application app, SessionStateContext ctx);
	
	public void onDisabled(Application app, SessionStateContext ctx);
	
	public void onEnable(SessionStateContext ctx);
	
	public void onSubmit(SessionStateContext context);
	
	public void onSubmissionComplete(SessionStateContext ctx);
	
	public void onNetworkConnected(SessionStateContext ctx);
	
	public void onApplicationCrash(SessionStateContext context);
	
	/**
	 * isInBlacklist carries the blacklist check result to the current state.
	 */
	public void onBlacklistReturned(SessionStateContext ctx, boolean isInBlacklist);
	
	public void onReactivated(SessionStateContext ctx, Activity activity);

	public void onBlacklistUnreachable(SessionStateContext ctx);

	public void onDeactivate(SessionStateContext ctx);
	
	public void onStorageExceededDuringSession(SessionStateContext ctx, Activity eventSource);
	
	/**
	 * Unlike onStorageExceededDuringSession, this also receives the job queue and the group and
	 * session identifiers directly.
	 */
	public void onStorageErrorDuringSession(SessionStateContext ctx, Activity eventSource, JobQueueService jqs, String groupId, String sessionId);

	/**
	 * Entry hook for this state, the counterpart of onExitedState.
	 */
	public void onEnteredState(SessionStateContext ctx);

	public void onExitedState(SessionStateContext ctx);

	public void onNegativePoolingCheck(SessionStateContext sessionStateContext);

	/**
	 * Whether or not, if a crash occurs, we should persist the session data collected so far.
	 */
    boolean shouldPersist();
}
