package com.mitetia.mobileReplay.domain;

import java.io.Serializable;

/**
 * Base of every payload carried by a {@link SessionEvent}; the event name is written as the
 * container's type.
 */
public abstract class SessionEventData implements Serializable {

    /**
     * Read once, when a container is built, and stored as its type.
     */
    public abstract String getEventName();
}
