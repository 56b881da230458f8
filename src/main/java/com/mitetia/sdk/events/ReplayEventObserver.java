package com.mitetia.sdk.events;

/**
 * Told by the recording module when recording is stopped for a survey cycle, when it may record
 * again, and when a session group has been submitted. Called on the main thread.
 */
public interface ReplayEventObserver {

    /**
     * Recording was deactivated (invitation declined, survey aborted, blacklisted) and its stored
     * data is being deleted.
     */
    void onRecordingDeactivated();

    /**
     * Recording was reactivated and a new session is being requested.
     */
    void onRecordingReactivated();

    /**
     * Every session of the submitted group has been sent.
     */
    void onSubmissionCompleted(String sessionGroupId);
}
