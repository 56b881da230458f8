/*
 * Holds the UUID pair that identifies a session group and one session within it, plus a constant
 * file name.
 */
package com.mitetia.mobileReplay.domain;

import java.io.Serializable;
import java.util.UUID;

public class SessionData implements Serializable {

    public static final String PREFERENCES_FILE_NAME = "sessionData.json";

    private UUID sessionGroupId;
    private UUID sessionId;

    public UUID getSessionGroupId() {
        return sessionGroupId;
    }

    public void setSessionGroupId(UUID sessionGroupId) {
        this.sessionGroupId = sessionGroupId;
    }

    public UUID getSessionId() {
        return sessionId;
    }

    public void setSessionId(UUID sessionId) {
        this.sessionId = sessionId;
    }
}
