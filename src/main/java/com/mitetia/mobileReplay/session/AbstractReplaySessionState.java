/*
 * Base of the session state machine. Each event handler does nothing by default, so each concrete
 * state overrides only the events it reacts to. A few events share one outcome: app exit and
 * session end close the session and return to Pending, and disabling also wipes stored data before
 * moving to Disabled. A negative pooling check wipes data and waits in PendingReactivation, and a
 * storage error detaches the activity and queues deletion of the session. Transitions go through
 * context.setState, and the context does the actual work.
 */
package com.mitetia.mobileReplay.session;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.mitetia.mobileReplay.jobQueue.DeleteSessionJob;
import com.mitetia.mobileReplay.jobQueue.JobQueueService;
import com.mitetia.mobileReplay.tasks.SequentialAsyncTask;

public abstract class AbstractReplaySessionState implements ReplaySessionState {
    /**
     * Holds the concrete subclass's name, since getClass() is resolved at runtime.
     */
    String type = getClass().getName();

    protected AbstractReplaySessionState() {}

    @Override
    public void onEnteredState(SessionStateContext sessionStateContext) {

    }

    @Override
    public void onExitedState(SessionStateContext sessionStateContext) {

    }

    /**
     * States are not kept across restarts unless a subclass overrides this, as Disabled and
     * PendingReactivation do.
     */
    @Override
    public boolean shouldPersist() {
        return false;
    }

    @Override
    public void onApplicationStarted(Application application, SessionStateContext context) {

    }

    @Override
    public void onReactivated(SessionStateContext context, Activity activity) {

    }

    @Override
    public void onDeactivate(SessionStateContext context) {

    }

    @Override
    public void onApplicationExited(Application application, SessionStateContext context) {
        // The session is closed before switching, so Pending is entered with the session already
        // ended.
        context.endSession();
        context.setState(new Pending());
    }

    @Override
    public void onTimeout(Application application, SessionStateContext context) {

    }

    @Override
    public void onActivityResumed(Activity activity, SessionStateContext context) {

    }

    @Override
    public void onActivityPaused(Activity activity, SessionStateContext context) {

    }

    @Override
    public void onSessionStarted(Application application, SessionStateContext context) {

    }

    @Override
    public void onSessionEnded(Application application, SessionStateContext context) {
        context.endSession();
        context.setState(new Pending());
    }

    @Override
    public void onEnable(SessionStateContext context) {

    }

    @Override
    public void onSubmit(SessionStateContext context) {

    }

    @Override
    public void onSubmissionComplete(SessionStateContext context) {

    }

    @Override
    public void onNetworkConnected(SessionStateContext context) {

    }

    @Override
    public void onApplicationCrash(SessionStateContext context) {

    }

    @Override
    public void onDisabled(Application app, SessionStateContext context) {
        context.endSession();
        // Unlike exit or session end, disabling also deletes all stored session data before
        // settling in Disabled.
        context.deleteAllSessionData();
        context.setState(new Disabled());
    }

    @Override
    public void onBlacklistReturned(SessionStateContext context, boolean isInBlacklist) {

    }

    @Override
    public void onBlacklistUnreachable(SessionStateContext context) {

    }

    @Override
    public void onStorageExceededDuringSession(SessionStateContext context, Activity currentActivity) {

    }

    @Override
    public void onNegativePoolingCheck(SessionStateContext sessionStateContext) {
        // Data is deleted without an endSession call, and the state then waits for reactivation.
        sessionStateContext.deleteAllSessionData();
        sessionStateContext.setState(new PendingReactivation());
    }

    @Override
    public void onStorageErrorDuringSession(SessionStateContext context, Activity currentActivity, JobQueueService jobQueueService, String groupId, String sessionId) {
        // The activity is detached and the state switched first. The task's doInBackground then
        // only enqueues a DeleteSessionJob for this group and session; it does not delete anything
        // itself.
        context.detach(currentActivity);
        context.setState(new StorageErrorEncountered());

        StorageExhaustedAsyncTask storageExhaustedAsyncTask = new StorageExhaustedAsyncTask(jobQueueService,groupId,sessionId);
        storageExhaustedAsyncTask.execute();
    }


    /**
     * Inner, non-static class, so each task also holds a reference to its enclosing state.
     */
    private class StorageExhaustedAsyncTask extends SequentialAsyncTask<Void> {
        JobQueueService jobQueueService;
        String groupId;
        String sessionId;


        private StorageExhaustedAsyncTask(JobQueueService jobQueueService,String groupId,String sessionId) {
            this.groupId = groupId;
            this.sessionId = sessionId;
            this.jobQueueService = jobQueueService;
        }

        @Override
        protected void doInBackground(Void... params) {
            Log.v("FORESEE_DATA_CAPS", "Queueing up storage exhausted job");
            DeleteSessionJob dsJob = new DeleteSessionJob(groupId,sessionId);
            jobQueueService.enqueueJob(dsJob);
        }
    }
}
