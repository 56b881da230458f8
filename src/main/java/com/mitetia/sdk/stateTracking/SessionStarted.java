/*
 * Active session; only a pause leaves it, moving to paused.
 */
package com.mitetia.sdk.stateTracking;

public class SessionStarted extends AbstractTrackingSessionState {

    @Override
    public void onActivityPaused(SessionStateContext context) {
        context.setState(new SessionPaused());
    }
}
