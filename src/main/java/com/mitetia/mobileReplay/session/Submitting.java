package com.mitetia.mobileReplay.session;

import android.app.Application;

public class Submitting extends AbstractReplaySessionState
{
    /**
     * Reports true, so a submission in progress is kept across restarts.
     */
    @Override
    public boolean shouldPersist()
    {
        return true;
    }

    @Override
    public void onApplicationExited(Application application, SessionStateContext context)
    {
        // Do nothing because we're already submitting
    }

    @Override
    public void onApplicationStarted(Application application, SessionStateContext context)
    {
        // On a restart the pending submission queue is resumed rather than started over.
        context.resumeSubmissionQueue();
    }

    @Override
    public void onSubmissionComplete(SessionStateContext context)
    {
        // A fresh session group is prepared before leaving Submitting, so the next recording does
        // not reuse the submitted group.
        context.initSessionGroup();
        context.setState(new PendingReactivation());
        context.onSubmissionCompleted();
    }

    @Override
    public void onNetworkConnected(SessionStateContext context)
    {
        // Resume submitting the data
        context.resumeSubmissionQueue();
    }

    @Override
    public void onSessionEnded(Application application, SessionStateContext context)
    {
        // Do nothing because we're already submitting
    }

    // Do nothing because we're already in the Submitting state
    @Override
    public void onSubmit(SessionStateContext context) {}

    @Override
    public void onDeactivate(SessionStateContext context) {}
}
