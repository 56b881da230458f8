/*
 * Suspended session that is waiting to submit. Leaving the application or timing out submits the
 * session group and moves to Submitting; a timeout ends the session first. Deactivation defers to
 * PendingReactivation instead.
 */
package com.mitetia.mobileReplay.session;

import android.app.Activity;
import android.app.Application;

import java.lang.ref.WeakReference;

public class SuspendedPendingSubmission extends AbstractReplaySessionState
{
    private WeakReference<Activity> weakActivity;

    @Override
    public boolean shouldPersist()
    {
        // Reports false, whereas Submitting reports true.
        return false;
    }

    @Override
    public void onApplicationExited(Application application, SessionStateContext context)
    {
        context.submitSessionGroup();
        context.setState(new Submitting());
    }

    @Override
    public void onTimeout(Application application, SessionStateContext context)
    {
        context.endSession();
        context.submitSessionGroup();
        context.setState(new Submitting());
    }

    @Override
    public void onDeactivate(SessionStateContext context)
    {
        context.setState(new PendingReactivation());
        context.onDeactivateRecording();
    }
}
