package com.mitetia.mobileReplay.jobQueue;

import java.util.UUID;

/**
 * Base of the jobs that work on one session of a session group.
 */
public abstract class AbstractQueueableSessionJob implements QueueableJob {

    protected String groupId;
    protected String sessionId;
    /**
     * A new random id for each instance, so two jobs for the same session still differ.
     */
    private final String identifier = UUID.randomUUID().toString();

    public AbstractQueueableSessionJob(String groupId, String sessionId) {
        this.groupId = groupId;
        this.sessionId = sessionId;
    }

    /**
     * Leaves groupId and sessionId null until set.
     */
    public AbstractQueueableSessionJob() {
    }

    @Override
    public String getGroupId() {
        return groupId;
    }

    @Override
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * Unique for each job instance.
     */
    @Override
    public String getIdentifier() {
        return identifier;
    }
}
