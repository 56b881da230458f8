/*
 * Waits for the version blacklist answer after a session start was requested. A blacklisted
 * version moves to Blacklisted and stops recording. Otherwise the session begins, and the next
 * state is Recording if an activity resumed meanwhile, or SessionStarted if none did. An
 * unreachable blacklist moves to Suspended, and a failed begin moves to Disabled.
 */
package com.mitetia.mobileReplay.session;

import android.app.Activity;
import android.util.Log;

public class AwaitingBlacklistCheck extends AbstractReplaySessionState {

    /**
     * Last activity resumed while waiting, or null if none; it decides between Recording and
     * SessionStarted.
     */
    private Activity activity;


    @Override
    public void onBlacklistReturned(SessionStateContext context, boolean isInBlacklist) {
        if (isInBlacklist) {
            Log.d("FORESEE_BLACKLIST", "Current version is in version blacklist: session cancelled");
            context.setState(new Blacklisted());
            context.onDeactivateRecording();
        } else {
            Log.d("FORESEE_BLACKLIST", "Current version is not in version blacklist: proceeding with storage check");

            if(context.beginSession()){
                onBeginSessionSuccess(context);
            }else{
                onBeginSessionFailure(context);
            }
        }
    }

    /**
     * Protected hooks, so a subclass can change what follows beginSession.
     */
    protected void onBeginSessionFailure(SessionStateContext context){
        context.setState(new Disabled());
    }

    protected void onBeginSessionSuccess(SessionStateContext context){
        if(activity != null){
            context.attach(activity);
            context.setState(new Recording());
        }else{
            context.setState(new SessionStarted());
        }
    }


    @Override
    public void onActivityResumed(Activity activity, SessionStateContext context) {
        this.activity = activity;
    }

    @Override
    public void onBlacklistUnreachable(SessionStateContext context) {
        context.setState(new Suspended());
    }
}
