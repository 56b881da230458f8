package com.mitetia.sdk.events;

import android.app.Activity;

/**
 * Told by the tracker about invitations, surveys, reactivation and the activities it sees.
 */
public interface TriggerEventObserver {

    /**
     * TrackingContext passes the survey id as invitationId.
     */
    void onInvitePresented(String invitationId);

    void onInviteAccepted(String invitationId);

    void onInviteDeclined(String invitationId);

    void onSurveyCompleted(String invitationId);

    void onSurveyAborted(String invitationId);

    /**
     * Called by resetAll after the counts and invitations are cleared.
     */
    void onReactivated();

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);
}
