/*
 * Stores and reads all session-replay data as files under the app's files directory using Gson.
 * Writes and single-file deletes move the capacity monitor's estimate by the change in size.
 * Whole-directory deletes recount the tree instead. Missing files read back as null or as an empty
 * result, and the parse helpers turn unreadable JSON into null. Images are not saved once capacity
 * is exceeded, and prepareSessionCaptures packs a session's images and diff metadata into one zip.
 */
package com.mitetia.mobileReplay.data;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.mitetia.mobileReplay.domain.DiffSet;
import com.mitetia.mobileReplay.domain.Session;
import com.mitetia.mobileReplay.domain.SessionData;
import com.mitetia.mobileReplay.domain.SessionEvent;
import com.mitetia.mobileReplay.domain.SessionEventData;
import com.mitetia.mobileReplay.domain.SessionEvents;
import com.mitetia.mobileReplay.domain.SessionGroup;
import com.mitetia.mobileReplay.session.ReplaySessionState;
import com.mitetia.mobileReplay.tasks.SessionTaskQueue;
import com.mitetia.sdk.json.CustomJsonProcessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Keeps everything under files/session_replay: events in events/&lt;group&gt;/&lt;session&gt;/, images,
 * metadata.json and captures.zip in captures/&lt;group&gt;/&lt;session&gt;/, task queues in
 * submission/&lt;group&gt;/, the current session group in session_json/ and the state in the root.
 */
public class SessionRepositoryImpl implements SessionRepository {

    private static final String TAG = "FORESEE_CAPTURE";
    private static final String EVENTS_FILE = "events.json";
    private static final String TASK_QUEUE_FILE = "taskQueue.json";
    private static final String SESSION_GROUP_FILE = "sessionGroup.json";
    private static final String SESSION_STATE_FILE = "sessionState.json";

    /**
     * Plain Gson handles groups, session data, state and diff sets. Every events file goes through
     * eventsGson, so its event deserializers and the CustomJsonProcessor for SessionEventData
     * types apply in both directions.
     */
    private static final Gson gson = new Gson();
    private static final Gson eventsGson = new GsonBuilder()
            .registerTypeAdapter(SessionEvents.class, new SessionEvents.SessionEventsDeserializer())
            .registerTypeAdapter(SessionEvent.class, new SessionEvent.SessionEventDeserializer())
            .registerTypeHierarchyAdapter(SessionEventData.class, new CustomJsonProcessor()).create();

    /**
     * Not final, because initApplicationContext can replace it after construction.
     */
    private Application app;
    private final CapacityMonitor capacityMonitor;

    @Inject
    public SessionRepositoryImpl(Application app, CapacityMonitor capacityMonitor) {
        this.app = app;
        this.capacityMonitor = capacityMonitor;
    }

    @Override
    public void initApplicationContext(Application context) {
        this.app = context;
    }

    @Override
    public boolean requestSessionStart(boolean isLaunch) {
        // isLaunch plays no part: a session may start unless the capacity check says the limit is
        // passed.
        return !isCapacityExceeded();
    }

    private boolean isCapacityExceeded() {
        // The cheap estimate is checked first, and the accurate check runs only when it already
        // reports the limit passed. So storage counts as exceeded only when both agree, and low
        // device free space on its own never blocks.
        return capacityMonitor.isCapacityExceededFast() && capacityMonitor.isCapacityExceededAccurate(app);
    }

    private File dir(String subdir, String groupId, String sessionId) {
        try {
            // The helper takes the group and session before the subfolder name.
            return FileSystemHelper.ensureDirectory(app, groupId, sessionId, subdir);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e); // declared by the helper, never thrown
        }
    }

    private File dir(String subdir) {
        // Ensures the session_replay root before the requested subfolder.
        FileSystemHelper.ensureDirectory(app, FileSystemConstants.ROOT_SESSION_REPLAY_DIR);
        return FileSystemHelper.ensureDirectory(app, subdir);
    }

    private void write(File file, String text) throws IOException {
        // The length is 0 for a new file, so the estimate moves by the difference: a 300-byte file
        // rewritten as 500 bytes adds 200.
        long before = file.length();
        // FileWriter replaces the file's contents and uses the platform's default charset.
        FileWriter writer = new FileWriter(file);
        try {
            writer.write(text);
        } finally {
            writer.close();
        }
        // Taken after close, so the length is final.
        capacityMonitor.adjustUsedSpaceEstimate(file.length() - before);
    }

    /**
     * Used for writes that callers do not need to hear about: a failure is only logged, and the
     * estimate is left as it was.
     */
    private void writeLogged(File file, String text) {
        try {
            write(file, text);
        } catch (IOException e) {
            Log.e(TAG, String.format("Could not write %s", file.getPath()), e);
        }
    }

    private static String read(File file) {
        return file.exists() ? FileSystemHelper.readAllTextInFile(file) : null;
    }

    /**
     * The file's JSON as the given type, or null when the file is missing or unreadable (as a
     * write cut short leaves it), so that a restart starts afresh instead of failing.
     */
    private static <T> T parse(File file, Class<T> type) {
        String json = read(file);
        try {
            return json == null ? null : gson.fromJson(json, type);
        } catch (RuntimeException e) {
            Log.e(TAG, String.format("Could not read %s", file.getPath()), e);
            return null;
        }
    }

    /**
     * Used after whole-directory deletes, whose freed size is not returned by the helper.
     */
    private void refreshStorageEstimate() {
        capacityMonitor.setStorageUsedEstimate(FileSystemHelper.getStorageUsedForDirectory(
                FileSystemHelper.ensureDirectory(app, FileSystemConstants.ROOT_SESSION_REPLAY_DIR)));
    }

    private File taskQueueFile(String sessionGroupId) {
        // A group's queue file sits in that group's submission folder. Its existence is also what
        // updateSessionGroup uses to mark a group as submitted.
        return new File(FileSystemHelper.ensureDirectoryForGroup(app, sessionGroupId, FileSystemConstants.SUBMISSION_DIR), TASK_QUEUE_FILE);
    }

    @Override
    public void persistTaskQueue(String sessionGroupId, SessionTaskQueue taskQueue) {
        writeLogged(taskQueueFile(sessionGroupId), taskQueue.toJson());
    }

    @Override
    public SessionTaskQueue loadTaskQueue(String sessionGroupId) {
        File file = taskQueueFile(sessionGroupId);
        String json = read(file);
        try {
            // Treated like parse: a missing file or a failure to read gives null.
            return json == null ? null : SessionTaskQueue.fromJson(json);
        } catch (RuntimeException e) {
            Log.e(TAG, String.format("Could not read %s", file.getPath()), e);
            return null;
        }
    }

    @Override
    public void deleteTaskQueue(String sessionGroupId) {
        // Deleting the group's submission folder removes the queue file, so a later
        // updateSessionGroup marks the group as not submitted.
        FileSystemHelper.deleteDirectory(app, FileSystemConstants.SUBMISSION_DIR + "/" + sessionGroupId);
        refreshStorageEstimate();
    }

    /**
     * Zips the diff images and metadata.json of the session into captures.zip, then removes
     * everything else in its capture folder.
     */
    @Override
    public void prepareSessionCaptures(String sessionGroupId, String sessionId) throws IOException {
        // Rewrites metadata.json from its current contents first, so the file exists before
        // zipping even with no diff sets, in which case it holds "[]".
        persistDiffSets(sessionGroupId, sessionId, retrieveDiffSets(sessionGroupId, sessionId));
        File dir = dir(FileSystemConstants.CAPTURE_DIR, sessionGroupId, sessionId);
        // The zip is opened before the folder is listed, so it appears in the listing. The name
        // filter below skips it.
        File zip = new File(dir, FileSystemConstants.CAPTURE_FILE);
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        try {
            byte[] buffer = new byte[8192];
            for (File file : dir.listFiles()) {
                // Only metadata.json and images named like "12_3.jpg" or "-5_0.jpg" are packed,
                // that is an optional minus, digits, an underscore, digits and ".jpg". Anything
                // else is skipped.
                if (!file.getName().equals(FileSystemConstants.DIFF_FILE) && !file.getName().matches("-?\\d+_\\d+\\.jpg")) {
                    continue;
                }
                out.putNextEntry(new ZipEntry(file.getName()));
                InputStream in = new FileInputStream(file);
                try {
                    // Copies in 8 KiB chunks until read reports the end of the stream.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                out.closeEntry();
            }
        } finally {
            // Closing the stream finishes the zip, so the file is complete only after this line.
            out.close();
        }
        long removed = FileSystemHelper.removeAllExceptZipInDirectory(dir);
        // The estimate moves by the zip's size minus the bytes freed. For example, freeing
        // 2,000,000 bytes of images and metadata for a 1,500,000-byte zip lowers it by 500,000.
        capacityMonitor.adjustUsedSpaceEstimate(zip.length() - removed);
    }

    @Override
    public File retrieveCaptureFile(String sessionGroupId, String sessionId) throws IOException {
        // The returned file may not exist yet, for example before prepareSessionCaptures has run.
        return new File(dir(FileSystemConstants.CAPTURE_DIR, sessionGroupId, sessionId), FileSystemConstants.CAPTURE_FILE);
    }

    @Override
    public void removeCapturesDir(String sessionGroupId, String sessionId) {
        // The helper's result is negated here, so the estimate falls by the bytes freed.
        capacityMonitor.adjustUsedSpaceEstimate(-FileSystemHelper.deleteCaptureDirectory(app, sessionGroupId, sessionId));
    }

    @Override
    public String persistSessionEvents(String sessionGroupId, String sessionId, SessionEvents events) throws PersistenceException {
        try {
            // Serializes what events.getEvents gives for this group and session. Unlike
            // writeLogged, a failure here reaches the caller as a PersistenceException. The
            // returned name lets callers read the file back through retrieveSessionEvents.
            write(new File(dir(FileSystemConstants.EVENT_DIR, sessionGroupId, sessionId), EVENTS_FILE),
                    eventsGson.toJson(events.getEvents(sessionGroupId, sessionId)));
        } catch (IOException e) {
            throw new PersistenceException(String.format("Could not persist events of %s/%s", sessionGroupId, sessionId), e);
        }
        return EVENTS_FILE;
    }

    @Override
    public String retrieveSessionEventJson(String sessionGroupId, String sessionId) {
        return read(new File(dir(FileSystemConstants.EVENT_DIR, sessionGroupId, sessionId), EVENTS_FILE));
    }

    @Override
    public String retrieveSessionEventJsonForTransmission(String sessionGroupId, String sessionId) {
        return retrieveSessionEventJson(sessionGroupId, sessionId);
    }

    @Override
    public void saveStringToFile(String sessionGroupId, String sessionId, String fileName, String string) {
        writeLogged(new File(dir(FileSystemConstants.EVENT_DIR, sessionGroupId, sessionId), fileName), string);
    }

    @Override
    public void removeEventsDir(String sessionGroupId, String sessionId) {
        capacityMonitor.adjustUsedSpaceEstimate(-FileSystemHelper.deleteEventDirectory(app, sessionGroupId, sessionId));
    }

    /**
     * Deletes all stored session data and task queues; the persisted state is kept.
     */
    @Override
    public void deleteSessionData() {
        // Removes these four trees and then recounts. sessionState.json in the root is left in
        // place.
        FileSystemHelper.deleteDirectory(app, FileSystemConstants.CAPTURE_DIR);
        FileSystemHelper.deleteDirectory(app, FileSystemConstants.EVENT_DIR);
        FileSystemHelper.deleteDirectory(app, FileSystemConstants.SUBMISSION_DIR);
        FileSystemHelper.deleteDirectory(app, FileSystemConstants.SESSION_JSON_DIR);
        refreshStorageEstimate();
    }

    @Override
    public void deleteData() {
        deleteSessionData();
    }

    /**
     * Adds the session to its group (a new group replaces the stored one), sets the group's offset
     * from the session's start and marks it submitted once a submission task queue exists for it.
     */
    @Override
    public void updateSessionGroup(Session activeSession) {
        SessionGroup group = retrieveSessionGroup();
        // A missing group or one with a different id is replaced by a new, empty group. This
        // method deletes no files of the old group.
        if (group == null || !group.getId().equals(activeSession.getGroupId())) {
            group = new SessionGroup(activeSession.getGroupId());
        }
        boolean known = false;
        // Matches sessions by id, so calling again for a stored session does not add it twice.
        for (Session session : group.getSessions()) {
            known |= session.getSessionId().equals(activeSession.getSessionId());
        }
        if (!known) {
            group.getSessions().add(activeSession);
        }
        // The offset is the active session's start minus the first stored session's start. For
        // example, a first session at 1000 and an active one at 4500 give 3500. In a new group the
        // active session is the first, so the offset is 0.
        group.setOffset(activeSession.getStartTime() - group.getSessions().get(0).getStartTime());
        group.setSubmitted(taskQueueFile(group.getId()).exists());

        SessionData data = new SessionData();
        // UUID.fromString throws IllegalArgumentException for ids that are not UUIDs, and this
        // happens before either file is written.
        data.setSessionGroupId(UUID.fromString(activeSession.getGroupId()));
        data.setSessionId(UUID.fromString(activeSession.getSessionId()));
        // The current ids are written first and the group second, as two separate files.
        writeLogged(new File(dir(FileSystemConstants.SESSION_JSON_DIR), SessionData.PREFERENCES_FILE_NAME), gson.toJson(data));
        writeLogged(new File(dir(FileSystemConstants.SESSION_JSON_DIR), SESSION_GROUP_FILE), gson.toJson(group));
    }

    @Override
    public boolean removeSessionFromGroup(Session session) {
        SessionGroup group = retrieveSessionGroup();
        // Returns false and deletes nothing when the stored group is missing or is another group.
        if (group == null || !group.getId().equals(session.getGroupId())) {
            return false;
        }
        boolean removed = false;
        // Loops over a copy, so removing from the group's list does not disturb the loop.
        for (Session stored : new ArrayList<Session>(group.getSessions())) {
            if (stored.getSessionId().equals(session.getSessionId())) {
                removed = group.getSessions().remove(stored);
            }
        }
        // The session's capture and event folders are deleted even if the session was not in the
        // list.
        removeCapturesDir(session.getGroupId(), session.getSessionId());
        removeEventsDir(session.getGroupId(), session.getSessionId());
        // When the last session is gone, the whole group is removed. Otherwise the smaller group
        // is written back.
        if (group.getSessions().isEmpty()) {
            removeSessionGroup(group.getId());
        } else {
            writeLogged(new File(dir(FileSystemConstants.SESSION_JSON_DIR), SESSION_GROUP_FILE), gson.toJson(group));
        }
        return removed;
    }

    @Override
    public void removeSessionGroup(String sessionGroup) {
        FileSystemHelper.deleteDirectory(app, FileSystemConstants.CAPTURE_DIR + "/" + sessionGroup);
        FileSystemHelper.deleteDirectory(app, FileSystemConstants.EVENT_DIR + "/" + sessionGroup);
        FileSystemHelper.deleteDirectory(app, FileSystemConstants.SUBMISSION_DIR + "/" + sessionGroup);
        // session_json is deleted only when it names this group. It is checked before that folder
        // is deleted, so the stored id can still be read.
        if (sessionGroup.equals(retrieveSessionGroupId())) {
            FileSystemHelper.deleteDirectory(app, FileSystemConstants.SESSION_JSON_DIR);
        }
        refreshStorageEstimate();
    }

    @Override
    public String retrieveSessionGroupId() {
        SessionData data = parse(new File(dir(FileSystemConstants.SESSION_JSON_DIR), SessionData.PREFERENCES_FILE_NAME), SessionData.class);
        // Null when the file is missing or unreadable, or when it has no group id.
        return data == null || data.getSessionGroupId() == null ? null : data.getSessionGroupId().toString();
    }

    @Override
    public SessionGroup retrieveSessionGroup() {
        return parse(new File(dir(FileSystemConstants.SESSION_JSON_DIR), SESSION_GROUP_FILE), SessionGroup.class);
    }

    /**
     * Restores the state as the class its "type" field names.
     */
    @Override
    public ReplaySessionState retrieveSessionState() {
        String json = read(new File(dir(FileSystemConstants.ROOT_SESSION_REPLAY_DIR), SESSION_STATE_FILE));
        if (json == null) {
            return null;
        }
        try {
            JsonObject object = new JsonParser().parse(json).getAsJsonObject();
            // The "type" field must hold a fully qualified class name. Any failure, such as a
            // missing field, an unknown class or a class that is not a ReplaySessionState, is
            // logged and gives null.
            return (ReplaySessionState) gson.fromJson(object, Class.forName(object.get("type").getAsString()));
        } catch (Exception e) {
            Log.e(TAG, "Could not restore the session state", e);
            return null;
        }
    }

    @Override
    public void persistSessionState(ReplaySessionState sessionState) {
        writeLogged(new File(dir(FileSystemConstants.ROOT_SESSION_REPLAY_DIR), SESSION_STATE_FILE), gson.toJson(sessionState));
    }

    @Override
    public Bitmap retrieveImage(String sessionGroupId, String eventsId, String imageName) {
        File file = new File(dir(FileSystemConstants.CAPTURE_DIR, sessionGroupId, eventsId), imageName);
        // BitmapFactory.decodeFile returns null when the file cannot be decoded.
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /**
     * Saves the bitmap as JPEG, unless the storage capacity is exceeded. A failed write throws an
     * unchecked exception, which the recorder reports as a storage error.
     */
    @Override
    public void saveImage(String sessionGroupId, String eventsId, Bitmap bitmap, String imageName) {
        // Checked for each image, so saving stops once the limit is passed and starts again when
        // deletes or recounts bring storage back under it.
        if (isCapacityExceeded()) {
            Log.w("FORESEE_DATA_CAPS", String.format("Storage capacity exceeded, %s not saved", imageName));
            return;
        }
        File file = new File(dir(FileSystemConstants.CAPTURE_DIR, sessionGroupId, eventsId), imageName);
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                // JPEG at quality 90, after which the file's whole length is added to the
                // estimate.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            capacityMonitor.adjustUsedSpaceEstimate(file.length());
        } catch (IOException e) {
            throw new RuntimeException(String.format("Could not save %s", file.getPath()), e);
        }
    }

    @Override
    public void deleteImage(String sessionGroupId, String eventsId, String imageName) {
        File file = new File(dir(FileSystemConstants.CAPTURE_DIR, sessionGroupId, eventsId), imageName);
        // The length is read before deleting and subtracted only if the delete succeeds. A missing
        // file has length 0 and leaves the estimate as it was.
        long length = file.length();
        if (file.delete()) {
            capacityMonitor.adjustUsedSpaceEstimate(-length);
        }
    }

    @Override
    public List<DiffSet> retrieveDiffSets(String sessionGroupId, String eventsId) {
        String json = read(new File(dir(FileSystemConstants.CAPTURE_DIR, sessionGroupId, eventsId), FileSystemConstants.DIFF_FILE));
        List<DiffSet> diffSets = json == null ? null : gson.<List<DiffSet>>fromJson(json, new TypeToken<List<DiffSet>>() {}.getType());
        // Never null: a missing file, or one holding JSON null, gives an empty list.
        return diffSets == null ? new ArrayList<DiffSet>() : diffSets;
    }

    @Override
    public void persistDiffSets(String sessionGroupId, String eventsId, List<DiffSet> diffSets) {
        writeLogged(new File(dir(FileSystemConstants.CAPTURE_DIR, sessionGroupId, eventsId), FileSystemConstants.DIFF_FILE), gson.toJson(diffSets));
    }

    /**
     * Reads the events file (fileName is its name) of the session eventsId; empty when missing.
     */
    @Override
    public SessionEvents retrieveSessionEvents(String sessionGroupId, String eventsId, String fileName) {
        String json = read(new File(dir(FileSystemConstants.EVENT_DIR, sessionGroupId, eventsId), fileName));
        // A missing file gives an empty SessionEvents rather than null.
        return json == null ? new SessionEvents() : eventsGson.fromJson(json, SessionEvents.class);
    }

    @Override
    public void persistSessionEvents(String sessionGroupId, String eventsId, String fileName, SessionEvents sessionEvents) {
        writeLogged(new File(dir(FileSystemConstants.EVENT_DIR, sessionGroupId, eventsId), fileName), eventsGson.toJson(sessionEvents));
    }

    /**
     * Collects the events file named fileName of each session in eventsIds of the group.
     */
    @Override
    public SessionEvents mergeSessionEvents(String fileName, String sessionGroupId, String... eventsIds) {
        SessionEvents merged = new SessionEvents();
        for (String eventsId : eventsIds) {
            // putAll keeps the last value for a key, so when two sessions share a key, the session
            // later in eventsIds wins.
            merged.getEventsMap().putAll(retrieveSessionEvents(sessionGroupId, eventsId, fileName).getEventsMap());
        }
        return merged;
    }

    @Override
    public List<Session> getSessionsOrderedByDate() {
        SessionGroup group = retrieveSessionGroup();
        List<Session> sessions = group == null ? new ArrayList<Session>() : new ArrayList<Session>(group.getSessions());
        Collections.sort(sessions, new Comparator<Session>() {
            public int compare(Session a, Session b) {
                // Sorts newest first, because b is compared with a. For example, starts of 100,
                // 300 and 200 come out as 300, 200 and 100.
                return Long.valueOf(b.getStartTime()).compareTo(a.getStartTime());
            }
        });
        return sessions;
    }

    /**
     * Recounts the storage used, in case the estimate went wrong.
     */
    @Override
    public void storageError() {
        refreshStorageEstimate();
    }
}
