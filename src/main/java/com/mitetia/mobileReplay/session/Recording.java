/*
 * Active recording with an activity attached. Pausing detaches and moves to Paused, submit moves
 * to PendingSubmission, and a crash aborts the session back to Pending. Deactivation goes to
 * PendingReactivation, and exceeding storage detaches and suspends. The storage receiver is
 * registered on entry and unregistered on exit.
 */
package com.mitetia.mobileReplay.session;

import android.app.Activity;

public class Recording extends AbstractReplaySessionState {


    @Override
    public void onEnteredState(SessionStateContext sessionStateContext) {
        sessionStateContext.registerStorageReceiver();
    }

    @Override
    public void onExitedState(SessionStateContext sessionStateContext) {
        sessionStateContext.unregisterStorageReceiver();
    }

    @Override
    public void onActivityPaused(Activity activity, SessionStateContext context) {
        // The activity is detached before the switch, so Paused starts with no activity attached.
        context.detach(activity);
        context.setState(new Paused());
    }

    @Override
    public void onSubmit(SessionStateContext context) {
        context.setState(new PendingSubmission());
    }

    @Override
    public void onApplicationCrash(SessionStateContext context) {
        context.abortSession();
        context.setState(new Pending());
    }

    @Override
    public void onDeactivate(SessionStateContext context) {
        context.setState(new PendingReactivation());
        context.onDeactivateRecording();
    }

    @Override
    public void onStorageExceededDuringSession(SessionStateContext context, Activity currentActivity) {
        context.detach(currentActivity);
        context.setState(new Suspended());
    }

}
