package com.mitetia.mobileReplay.recorder;

import com.mitetia.mobileReplay.domain.SessionEvent;

/**
 * <p>
 * An interface for handling publishing of captured events for persisting
 * locally or forwarding to a server
 * </p>
 *
 */
public interface EventPublisher {
    /**
     * Publish an event for the given event source and session Id
     *
     * @param eventSource
     * @param sessionId
     * @param sessionEvent
     */
    void publishSessionEvent(String eventSource, String sessionId, SessionEvent sessionEvent);

    /**
     * Publish a page view event for the given event source,
     * session Id, and page start time
     *
     * @param eventSource
     * @param sessionId
     * @param pageStartTime
     */
    void publishPageEvent(String eventSource, String sessionId, long pageStartTime);

    /**
     * Publish a page view event for the given event source
     *
     * @param eventSource
     */
    void publishPageEvent(String eventSource);
}
