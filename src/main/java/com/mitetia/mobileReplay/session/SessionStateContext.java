/*
 * Callbacks that session state objects use to act on the session. They cover starting, aborting
 * and ending sessions, switching state, submitting and resuming uploads, attaching or detaching
 * activities, and deleting stored session data.
 */
package com.mitetia.mobileReplay.session;

import android.app.Activity;

interface SessionStateContext
{
    boolean beginSession();
    void abortSession();
    void endSession();
    void requestBeginSession();
    void setState(ReplaySessionState state);
    void submitSessionGroup();
    void resumeSubmissionQueue();
    void initSessionGroup();
    void registerStorageReceiver();
    void unregisterStorageReceiver();
    void onSubmissionCompleted();

    void detach(Activity activity);
    void attach(Activity activity);

    void onReactivated();
    void onInterfaceActivity();
    void onDeactivateRecording();
    void deleteAllSessionData();
}
