/*
 * Task that uploads one session's capture file. It fetches the file from the repository and
 * submits it with the cid, then deletes the local captures directory only after the upload reports
 * success. The outcome is forwarded to the caller's callback. The no-argument constructor leaves
 * cid unset, so setCid must supply it before execution.
 */
package com.mitetia.mobileReplay.tasks;

import android.util.Log;

import com.mitetia.mobileReplay.data.SessionRepository;
import com.mitetia.mobileReplay.http.Callback;
import com.mitetia.mobileReplay.http.FsServiceClient;

import java.io.File;
import java.io.IOException;

public class CaptureSubmissionTask extends AbstractSessionTask
{
    private String cid;

    public CaptureSubmissionTask() { }

    public CaptureSubmissionTask(String groupId, String sessionId, String cid)
    {
        super(groupId, sessionId);
        this.cid = cid;
        this.type = SessionTaskType.CaptureSubmissionTask;
    }

    @Override
    public Void execute(final Callback callback, FsServiceClient serviceClient, final SessionRepository repository)
    {
        try
        {
            File captureFile = repository.retrieveCaptureFile(groupId, sessionId);

            // A missing or deleted capture file can never succeed later, so the task fails at once
            // with onFailure(false) and never calls the client.
            if (captureFile != null && captureFile.exists())
            {
                serviceClient.submitCapture(groupId, sessionId, captureFile, new Callback() {

                    @Override
                    public void onSuccess()
                    {
                        // Only delete temporary files when we are reasonably sure they've been sent successfully
                        repository.removeCapturesDir(groupId, sessionId);

                        Log.d("FORESEE_CAPTURE", "Session sent successfully");

                        callback.onSuccess();
                    }

                    @Override
                    public void onFailure(boolean shouldRetry)
                    {
                        // The client's retry decision passes through unchanged, and the capture
                        // files stay on disk for a later attempt.
                        callback.onFailure(shouldRetry);
                    }
                }, cid);
            }
            else
            {
                Log.e("FORESEE_CAPTURE", String.format("No capture file found for session %s/%s", groupId, sessionId));
                callback.onFailure(false);
            }
        }
        catch (IOException e)
        {
            // A repository read error is also reported as a failure with no retry.
            callback.onFailure(false);
        }

        return null;
    }

    public String getCid()
    {
        return this.cid;
    }

    public void setCid(String cid)
    {
        this.cid = cid;
    }
}
