/*
 * Idle state with no session open. An app start, session start or activity resume requests a new
 * session and waits in AwaitingBlacklistCheck. Disabling goes straight to Disabled without the
 * base class's data wipe, and deactivation goes to PendingReactivation.
 */
package com.mitetia.mobileReplay.session;

import android.app.Activity;
import android.app.Application;

public class Pending extends AbstractReplaySessionState {

    @Override
    public void onEnteredState(SessionStateContext sessionStateContext) {
        sessionStateContext.registerStorageReceiver();
    }

    @Override
    public void onExitedState(SessionStateContext sessionStateContext) {
        sessionStateContext.unregisterStorageReceiver();
    }

    @Override
    public void onApplicationStarted(Application app, SessionStateContext context) {
        context.setState(new AwaitingBlacklistCheck());
        context.requestBeginSession();
    }

    @Override
    public void onDisabled(Application app, SessionStateContext context) {
        context.setState(new Disabled());
    }

    @Override
    public void onSessionStarted(Application app, SessionStateContext context) {
        // Here the request comes before setState, while onApplicationStarted sets the state first.
        context.requestBeginSession();
        context.setState(new AwaitingBlacklistCheck());
    }

    @Override
    public void onSubmit(SessionStateContext context) {
        context.setState(new PendingSubmission());
    }

    @Override
    public void onActivityResumed(Activity activity, SessionStateContext context) {
        // The resumed activity is handed to the new state before it becomes current, so a clean
        // blacklist answer leads straight to Recording.
        AwaitingBlacklistCheck state = new AwaitingBlacklistCheck();
        state.onActivityResumed(activity, context);
        context.requestBeginSession();
        context.setState(state);
    }

    @Override
    public void onDeactivate(SessionStateContext context) {
        context.setState(new PendingReactivation());
        context.onDeactivateRecording();
    }


}
