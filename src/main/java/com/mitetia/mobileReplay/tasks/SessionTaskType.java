package com.mitetia.mobileReplay.tasks;

/**
 * The kinds of submission task; a persisted task is restored as the class its type names.
 */
public enum SessionTaskType
{
    /**
     * Constant names are stored in JSON and read back by valueOf, so renaming one breaks persisted
     * queues.
     */
    EventSubmissionTask(EventSubmissionTask.class),
    CaptureSubmissionTask(CaptureSubmissionTask.class);

    private final Class<? extends AbstractSessionTask> taskClass;

    SessionTaskType(Class<? extends AbstractSessionTask> taskClass)
    {
        this.taskClass = taskClass;
    }

    public Class<? extends AbstractSessionTask> getTaskClass()
    {
        return taskClass;
    }
}
