/*
 * Paused state: a resume returns to started without a new session event, while the inactivity
 * timeout ends the session.
 */
package com.mitetia.sdk.stateTracking;

public class SessionPaused extends AbstractTrackingSessionState {

    @Override
    public void onActivityResumed(SessionStateContext context) {
        context.setState(new SessionStarted());
    }

    @Override
    public void onSessionTimeout(SessionStateContext context) {
        context.setState(new SessionPending());
        context.sessionEnded();
    }
}
