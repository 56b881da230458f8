/*
 * Persisted state that waits for reactivation and ignores deactivation, session end and app exit.
 * On reactivation it requests a session and waits for the blacklist check, passing on the activity
 * when one is given.
 */
package com.mitetia.mobileReplay.session;

import android.app.Activity;
import android.app.Application;

public class PendingReactivation extends AbstractReplaySessionState {

    @Override
    public void onReactivated(SessionStateContext context, Activity activity) {
        context.requestBeginSession();

        if(activity!=null){
            context.setState(new AwaitingBlacklistCheckAfterReactivation(activity));
        }else{
            context.setState(new AwaitingBlacklistCheck());
        }
        // The context is told about reactivation only after the new state has been set.
        context.onReactivated();
    }

    @Override
    public boolean shouldPersist() {
        return true;
    }

    @Override
    public void onDeactivate(SessionStateContext context) {
    }

    @Override
    public void onSessionEnded(Application app, SessionStateContext context) {

    }

    @Override
    public void onApplicationExited(Application app, SessionStateContext context) {

    }
}
