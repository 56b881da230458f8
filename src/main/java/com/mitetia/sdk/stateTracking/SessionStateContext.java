/*
 * Lets a state replace itself and announce session start or end.
 */
package com.mitetia.sdk.stateTracking;

public interface SessionStateContext {
    void setState(TrackingSessionState state);

    void sessionStarted();

    void sessionEnded();
}
