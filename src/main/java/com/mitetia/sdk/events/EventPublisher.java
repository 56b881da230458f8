/*
 * Contract for sending a session lifecycle event to its subscribers.
 */
package com.mitetia.sdk.events;

public interface EventPublisher {

    void publishEvent(LifecycleEvent event);
}
