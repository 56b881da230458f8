package com.mitetia.mobileReplay.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * The sessions recorded under one group id (oldest first), whether the group was submitted, and
 * the offset of the latest session: its start time less the group's first session start, in ms.
 */
public class SessionGroup {

    private String id;
    /**
     * getSessions hands out this list itself, so callers add to the group directly.
     */
    private List<Session> sessions = new ArrayList<Session>();
    private boolean submitted;
    /**
     * Example: first session started at 1000, latest at 4500, so offset is 3500.
     */
    private long offset;

    public SessionGroup(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public List<Session> getSessions() {
        return sessions;
    }

    public void setSubmitted(boolean submitted) {
        this.submitted = submitted;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }
}
