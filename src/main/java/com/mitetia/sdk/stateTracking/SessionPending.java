/*
 * Initial state: the first activity start or resume moves to started and announces a new session.
 */
package com.mitetia.sdk.stateTracking;

public class SessionPending extends AbstractTrackingSessionState {

    @Override
    public void onActivityStarted(SessionStateContext context) {
        context.setState(new SessionStarted());
        context.sessionStarted();
    }

    @Override
    public void onActivityResumed(SessionStateContext context) {
        context.setState(new SessionStarted());
        context.sessionStarted();
    }

}
