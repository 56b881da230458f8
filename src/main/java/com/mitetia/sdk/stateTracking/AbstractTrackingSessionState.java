/*
 * Base state where every event is a no-op, so concrete states override only the transitions they
 * handle.
 */
package com.mitetia.sdk.stateTracking;

import android.app.Application;

public class AbstractTrackingSessionState implements TrackingSessionState {

    public void onApplicationStarted(Application application, SessionStateContext context) {
    }

    public void onActivityStarted(SessionStateContext context) {
    }

    public void onActivityResumed(SessionStateContext context) {
    }

    public void onActivityPaused(SessionStateContext context) {
    }

    public void onNetworkDisconnected(SessionStateContext context) {
    }

    public void onSessionTimeout(SessionStateContext context) {
    }
}
