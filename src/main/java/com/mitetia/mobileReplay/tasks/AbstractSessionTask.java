package com.mitetia.mobileReplay.tasks;

/**
 * Base of the submission tasks: the session they submit and their type (kept when persisted).
 */
public abstract class AbstractSessionTask implements SessionTask
{
    protected String groupId;
    protected String sessionId;
    protected SessionTaskType type;

    /**
     * Lets subclasses offer a no-argument constructor for restoring a task from JSON.
     */
    public AbstractSessionTask() { }

    public AbstractSessionTask(String groupId, String sessionId)
    {
        this.groupId = groupId;
        this.sessionId = sessionId;
    }
}
