package com.mitetia.mobileReplay.touchTracking;

import com.mitetia.mobileReplay.domain.SessionEvent;

/**
 * Interface to abstract away whatever append-only datastructure is used to store touch events
 */
public interface EventStorage {

    /**
     * Called once per recorded touch or masked-touch event, tagged with the session group id and session id
     * the caller holds at that moment.
     */
    void publishSessionEvent(String groupId, String sessionId, SessionEvent item);
}
