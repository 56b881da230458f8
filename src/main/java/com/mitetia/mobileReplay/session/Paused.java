/*
 * State after the recorded activity pauses. Resuming reattaches and records again, a timeout ends
 * the session and returns to Pending, and submit waits in PendingSubmission. A crash aborts the
 * session, and exceeding storage detaches and suspends. The storage receiver is registered on
 * entry and unregistered on exit.
 */
package com.mitetia.mobileReplay.session;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.util.Log;

public class Paused extends AbstractReplaySessionState {

    BroadcastReceiver receiver;

    @Override
    public void onEnteredState(SessionStateContext sessionStateContext) {
        sessionStateContext.registerStorageReceiver();
    }

    @Override
    public void onExitedState(SessionStateContext sessionStateContext) {
        sessionStateContext.unregisterStorageReceiver();
    }

    @Override
    public void onTimeout(Application application, SessionStateContext context) {
        Log.d("FORESEE_CAPTURE","Session ended.");
        context.endSession();
        context.setState(new Pending());
    }

    @Override
    public void onActivityResumed(Activity activity, SessionStateContext context) {
        context.attach(activity);
        context.setState(new Recording());
    }

    @Override
    public void onSubmit(SessionStateContext context) {
        context.setState(new PendingSubmission());
    }

    @Override
    public void onApplicationCrash(SessionStateContext context) {
        // A crash aborts the session rather than ending it as a timeout does.
        context.abortSession();
        context.setState(new Pending());
    }

    @Override
    public void onDeactivate(SessionStateContext context) {
        // The state is switched before onDeactivateRecording runs; Pending, Recording and
        // PendingSubmission use the same order.
        context.setState(new PendingReactivation());
        context.onDeactivateRecording();
    }

    @Override
    public void onStorageExceededDuringSession(SessionStateContext context, Activity currentActivity) {
        context.detach(currentActivity);
        context.setState(new Suspended());
    }



}
