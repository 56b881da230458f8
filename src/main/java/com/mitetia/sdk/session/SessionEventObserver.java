/*
 * Callbacks StateManager sends to each registered observer on session start and end.
 */
package com.mitetia.sdk.session;

public interface SessionEventObserver {
    void sessionStarted();

    void sessionEnded();
}
