package com.mitetia.mobileReplay.data;

import android.app.Application;
import android.graphics.Bitmap;

import com.mitetia.mobileReplay.domain.DiffSet;
import com.mitetia.mobileReplay.domain.Session;
import com.mitetia.mobileReplay.domain.SessionEvents;
import com.mitetia.mobileReplay.domain.SessionGroup;
import com.mitetia.mobileReplay.session.ReplaySessionState;
import com.mitetia.mobileReplay.tasks.SessionTaskQueue;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Manages data related to the persistence of a session during SessionReplay's existence on a device.
 * Supports persistence of session and session group state, payload (set of files referenced by
 * a session and prepared for transmission), and data cleanup.
 */
public interface SessionRepository {

    /**
     * Requests whether Session Replay is allowed to start or resume a session. Should check various criteria like
     * storage availability, storage limits, etc. If resuming a session, decide whether time constraints
     * have been met for session timeout.
     *
     * @param isLaunch indicates whether it will be a start/resume
     * @return allowed to start or resume session?
     */
    boolean requestSessionStart(boolean isLaunch);

    /**
     * Persists the task queue for a session group
     */
    void persistTaskQueue(String sessionGroupId, SessionTaskQueue taskQueue);

    /**
     * Loads up any task queue that was previously persisting for the group
     */
    SessionTaskQueue loadTaskQueue(String sessionGroupId);

    /**
     * Prepares capture files for transmission. Will deal with all captures for the group (all
     * captures for sessions in this group will have been created before this)
     */
    void prepareSessionCaptures(String sessionGroupId, String sessionId) throws IOException;

    /**
     * Retrieves capture file, will have already called prepareSessionCaptures for the given session group
     */
    File retrieveCaptureFile(String sessionGroupId, String sessionId) throws IOException;

    /**
     * Removes capture file directory after files is successfully transmitted
     */
    void removeCapturesDir(String sessionGroupId, String sessionId);

    /**
     * Writes the session event data to a json file
     *
     * @return file name
     */
    String persistSessionEvents(String sessionGroupId, String sessionId, SessionEvents events) throws PersistenceException;

    /**
     * Retrieves the JSON version of a session as saved to the file system
     */
    String retrieveSessionEventJson(String sessionGroupId, String sessionId);

    /**
     * Retrieves the JSON version of a session as saved to the file system, prepared for transmission.
     */
    String retrieveSessionEventJsonForTransmission(String sessionGroupId, String sessionId);

    /**
     * Persists a string to the specified file.
     */
    void saveStringToFile(String sessionGroupId, String sessionId, String fileName, String string);

    /**
     * Clean up session events. Removes the events directory associated with the session.
     */
    void removeEventsDir(String sessionGroupId, String sessionId);

    /**
     * Clean up task queue. Removes task queue (defined by session group) completely.
     */
    void deleteTaskQueue(String sessionGroupId);

    /**
     * Unlike the group and session removal methods, this takes no identifiers, so its scope covers
     * all stored session data.
     */
    void deleteSessionData();

    /**
     * Updates a session group's offset and whether it's been submitted.
     */
    void updateSessionGroup(Session activeSession);

    /**
     * Removes the session associated with the given session group. If the session is the only session,
     * the session group is also deleted.
     */
    boolean removeSessionFromGroup(Session session);

    /**
     * Takes the session group id as a String. removeSessionFromGroup is documented to delete the
     * group itself once its last session is removed.
     */
    void removeSessionGroup(String sessionGroup);

    /**
     * Retrive a session group id
     */
    String retrieveSessionGroupId();

    /**
     * Retrieves a persisted session group
     */
    SessionGroup retrieveSessionGroup();

    /**
     * Retrieves the persisted session start state
     */
    ReplaySessionState retrieveSessionState();

    /**
     * Persists the session start state
     */
    void persistSessionState(ReplaySessionState sessionState);

    /**
     * Sets the application Context into state. Any implementation that does
     * not require an Application Context (such as via dependency injection) can safely
     * ignore this method call.
     */
    public void initApplicationContext(Application context);

    /**
     * Retrieves an image from the capture file folder for a particular session. Only retrieves images saved
     * for a session with this particular "session group".
     */
    public Bitmap retrieveImage(String sessionGroupId, String eventsId, String imageName);

    /**
     * Saves a bitmap image for the given session. "Groups" the image within the given
     * session group (helps contain all captured assets related to the session).
     */
    public void saveImage(String sessionGroupId, String eventsId, Bitmap bitmap, String imageName);

    /**
     * Deletes the image. Used when an image is saved out of band and SessionEvents
     * fails to persist.
     */
    public void deleteImage(String sessionGroupId, String eventsId, String imageName);

    /**
     * Retrieves all persisted diff sets
     */
    public List<DiffSet> retrieveDiffSets(String sessionGroupId, String eventsId);

    /**
     * Persists all diff sets
     */
    public void persistDiffSets(String sessionGroupId, String eventsId, List<DiffSet> diffSets);

    /**
     * Retrieves session events for a specified session group. This retrieves only the session events, any related capture
     * metadata would be fetched seperately.
     */
    public SessionEvents retrieveSessionEvents(String sessionGroupId, String eventsId, String fileName);

    /**
     * Persists session events.
     *
     * @param fileName          the name of its events file
     */
    public void persistSessionEvents(String sessionGroupId, String eventsId, String fileName, SessionEvents sessionEvents);

    /**
     * Merges session events between a list of session groups.
     *
     * @param eventsIds a list of groups to merge, should not include the given session group
     * @return the merged SessionEvents
     */
    public SessionEvents mergeSessionEvents(String fileName, String sessionGroupId, String... eventsIds);

    /**
     * Gets list of persisted sessions in order of date (newest first)
     */
    public List<Session> getSessionsOrderedByDate();

    /**
     * A second whole-repository deletion alongside deleteSessionData. Callers should check which
     * one their cleanup case needs, since the interface does not separate them.
     */
    public void deleteData();

    /**
     * Performs any known activities in the case that something has gone wrong with the repository that
     * can be repaired. May be a no-op.
     */
    public void storageError();
}
