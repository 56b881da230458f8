package com.mitetia.mobileReplay.domain;

/**
 * One recorded session of a session group, with the time it started.
 */
public class Session {

    private String groupId;
    private String sessionId;
    /**
     * A group's offset is this value for its latest session, less its first session's.
     */
    private long startTime;

    public Session(String groupId, String sessionId, long startTime) {
        this.groupId = groupId;
        this.sessionId = sessionId;
        this.startTime = startTime;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getStartTime() {
        return startTime;
    }
}
