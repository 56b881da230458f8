/*
 * State entered after a storage error. Further storage errors are ignored, and a timeout returns
 * the session to Pending without ending or submitting anything.
 */
package com.mitetia.mobileReplay.session;

import android.app.Activity;
import android.app.Application;

import com.mitetia.mobileReplay.jobQueue.JobQueueService;

public class StorageErrorEncountered extends AbstractReplaySessionState
{
    @Override
    public void onStorageErrorDuringSession(SessionStateContext context, Activity activity, JobQueueService jobQueue, String groupId, String sessionId)
    {
        // Already handling a storage error; nothing more to do
    }

    @Override
    public void onTimeout(Application application, SessionStateContext context)
    {
        context.setState(new Pending());
    }
}
