/*
 * Task that uploads one session's event JSON. It reads the JSON from the repository and submits
 * it, then removes the local events directory only once the client reports success. The outcome is
 * forwarded to the caller's callback. Both constructors set the task type.
 */
package com.mitetia.mobileReplay.tasks;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;

import com.mitetia.mobileReplay.data.SessionRepository;
import com.mitetia.mobileReplay.http.Callback;
import com.mitetia.mobileReplay.http.FsServiceClient;

public class EventSubmissionTask extends AbstractSessionTask
{
    public EventSubmissionTask() { this.type = SessionTaskType.EventSubmissionTask; }

    public EventSubmissionTask(String groupId, String sessionId)
    {
        super(groupId, sessionId);
        this.type = SessionTaskType.EventSubmissionTask;
    }

    /**
     * The Gingerbread target covers String.isEmpty, which first appeared in API 9.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public Void execute(final Callback callback, FsServiceClient serviceClient, final SessionRepository repository)
    {
        String eventJson = repository.retrieveSessionEventJsonForTransmission(groupId, sessionId);

        // Null or empty JSON means there is nothing to send, so the task fails without retry and
        // never calls the client.
        if (eventJson != null && !eventJson.isEmpty())
        {
            serviceClient.submitEvents(groupId, sessionId, eventJson, new Callback() {
                @Override
                public void onSuccess()
                {
                    repository.removeEventsDir(groupId, sessionId);

                    callback.onSuccess();
                }

                @Override
                public void onFailure(boolean shouldRetry)
                {
                    callback.onFailure(shouldRetry);
                }
            });
        }
        else
        {
            Log.e("FORESEE_CAPTURE", String.format("Could not submit session events for %s/%s - no event  JSON found", groupId, sessionId));
            callback.onFailure(false);
        }

        return null;
    }
}
