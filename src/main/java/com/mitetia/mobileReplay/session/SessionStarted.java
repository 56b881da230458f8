/*
 * Handles events for a started session. A crash aborts the session and returns to Pending,
 * deactivation moves to PendingReactivation before notifying the context, and a resumed activity
 * is attached and recording begins.
 */
package com.mitetia.mobileReplay.session;

import android.app.Activity;

public class SessionStarted extends AbstractReplaySessionState
{
    @Override
    public void onApplicationCrash(SessionStateContext context)
    {
        context.abortSession();
        context.setState(new Pending());
    }

    @Override
    public void onDeactivate(SessionStateContext context)
    {
        context.setState(new PendingReactivation());
        context.onDeactivateRecording();
    }

    @Override
    public void onActivityResumed(Activity activity, SessionStateContext context)
    {
        context.attach(activity);
        context.setState(new Recording());
    }
}
