/*
 * Suspended session state. Storage errors are ignored, and a timeout ends the session and returns
 * to Pending. A submit request does not submit at once; it only moves to
 * SuspendedPendingSubmission.
 */
package com.mitetia.mobileReplay.session;

import android.app.Activity;
import android.app.Application;

import com.mitetia.mobileReplay.jobQueue.JobQueueService;

public class Suspended extends AbstractReplaySessionState
{
    @Override
    public void onStorageErrorDuringSession(SessionStateContext context, Activity activity, JobQueueService jobQueue, String groupId, String sessionId)
    {
        // Nothing to do while suspended
    }

    @Override
    public void onTimeout(Application application, SessionStateContext context)
    {
        context.endSession();
        context.setState(new Pending());
    }

    @Override
    public void onSubmit(SessionStateContext context)
    {
        context.setState(new SuspendedPendingSubmission());
    }
}
