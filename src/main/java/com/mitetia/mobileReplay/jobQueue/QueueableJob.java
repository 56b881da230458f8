package com.mitetia.mobileReplay.jobQueue;

import android.app.Application;

import com.mitetia.mobileReplay.data.SessionRepository;

/**
 * Contract for a job tied to a group id: execute gets the Application and a SessionRepository to
 * work through.
 */
public interface QueueableJob {

    public String getGroupId();

    public void setGroupId(String groupId);

    public String getDescription();

    public void execute(Application application, SessionRepository sessionRepository);

    public String getShortDescription();

    public String getIdentifier();

}
