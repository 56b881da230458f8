/*
 * Keeps attaching activities while the session waits to be submitted. App exit or timeout submits
 * the session group and moves to Submitting, and a timeout ends the session first. Deactivation
 * leads to PendingReactivation, and storage overflow to SuspendedPendingSubmission. This state is
 * not persisted.
 */
package com.mitetia.mobileReplay.session;

import android.app.Activity;
import android.app.Application;

import java.lang.ref.WeakReference;

public class PendingSubmission extends AbstractReplaySessionState {
    /**
     * A weak reference, so it does not keep the activity alive; it is used only to avoid
     * reattaching the same activity.
     */
    private WeakReference<Activity> weakActivity;


    @Override
    public void onEnteredState(SessionStateContext sessionStateContext) {
        sessionStateContext.registerStorageReceiver();
    }

    @Override
    public void onExitedState(SessionStateContext sessionStateContext) {
        sessionStateContext.unregisterStorageReceiver();
    }

    @Override
    public void onApplicationExited(Application app, SessionStateContext context) {
        context.submitSessionGroup();
        context.setState(new Submitting());
    }

    @Override
    public void onTimeout(Application app, SessionStateContext context) {
        context.endSession();
        context.submitSessionGroup();
        context.setState(new Submitting());
    }

    @Override
    public void onActivityPaused(Activity activity, SessionStateContext context) {
        context.detach(activity);
        // Clearing it means the next resume attaches again, even for the same activity.
        if (weakActivity != null) {
            weakActivity.clear();
        }
    }

    @Override
    public void onActivityResumed(Activity activity, SessionStateContext context) {
        // Attaches only on a different activity or after a pause, so repeated resumes of one
        // activity attach once.
        if (weakActivity == null || weakActivity.get() != activity) {
            context.attach(activity);
            weakActivity = new WeakReference<Activity>(activity);
        }
    }

    @Override
    public void onDeactivate(SessionStateContext context) {
        context.setState(new PendingReactivation());
        context.onDeactivateRecording();
    }

    @Override
    public boolean shouldPersist() {
        return false;
    }


    @Override
    public void onStorageExceededDuringSession(SessionStateContext context, Activity currentActivity) {
        context.detach(currentActivity);
        context.setState(new SuspendedPendingSubmission());
    }
}
