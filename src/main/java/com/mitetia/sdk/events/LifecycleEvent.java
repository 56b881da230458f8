package com.mitetia.sdk.events;

/**
 * A session lifecycle event passed between the tracker side and the recording module as a
 * broadcast.
 */
public class LifecycleEvent {

    public static enum EventType {
        SESSION_STARTED, SESSION_ENDED
    }

    /**
     * The prefix plus the constant name is the action, so renaming a constant changes the string
     * both sides must agree on.
     */
    private static final String ACTION_PREFIX = "com.mitetia.sdk.events.";

    private final EventType eventType;

    public LifecycleEvent(EventType eventType) {
        this.eventType = eventType;
    }

    public EventType getEventType() {
        return eventType;
    }

    /**
     * The broadcast action naming an event type.
     */
    public static String actionFor(EventType eventType) {
        return ACTION_PREFIX + eventType.name();
    }

    /**
     * The event a broadcast action names, or null for another action.
     */
    public static LifecycleEvent fromAction(String action) {
        // A null or unknown action matches no type and gives null.
        for (EventType type : EventType.values()) {
            if (actionFor(type).equals(action)) {
                return new LifecycleEvent(type);
            }
        }
        return null;
    }
}
