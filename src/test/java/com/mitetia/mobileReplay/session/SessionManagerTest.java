/*
 * Checks how the session manager's states carry across relaunches, crashes and the end of the last
 * activity, driving the example app. In each test the activity records for a second before
 * anything else happens. restart builds a new manager from the injector's factory and starts it on
 * the files already written, the same way a new process would.
 */
package com.mitetia.mobileReplay.session;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mitetia.example.ExampleActivity;
import com.mitetia.mobileReplay.RecordingContext;
import com.mitetia.sdk.ForeSee;
import com.mitetia.sdk.HostAppTestCase;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import roboguice.RoboGuice;

/** The transitions the session manager drives, from the example app. */
public class SessionManagerTest extends HostAppTestCase {

    @Test
    public void aStateThatPersistsSurvivesARestartOthersStartAfresh() throws Exception {
        launch();
        runFor(1000);
        // This first restart follows an ordinary recording, so once its blacklist check has run it
        // must come up enabled and not waiting for reactivation.
        SessionManager afterRecording = restart();
        runFor(500); // its blacklist check
        assertTrue(afterRecording.isEnabled());
        assertFalse(afterRecording.isPendingReactivation());

        // Disabling is persisted, so the next manager reads it back and starts disabled.
        RecordingContext.instance().disableRecording();
        assertFalse(restart().isEnabled());

        // Recording is enabled again first so that the deactivation is seen alone; a deactivated
        // recording must come back as pending reactivation.
        RecordingContext.instance().enableRecording();
        RecordingContext.instance().deactivateRecording();
        assertTrue(restart().isPendingReactivation());
    }

    @Test
    public void aCrashAbortsTheSession() throws Exception {
        launch();
        runFor(1000);
        String session = onlySession();
        // The crash goes through the default uncaught-exception handler on this thread, just as an
        // uncaught throw would.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        assertFalse(ForeSee.isRecording());
        settle(0); // frames and jobs under way at the crash
        File group = replayDir("session_json/sessionGroup.json");
        // The group file may be missing, and that passes; if it exists it must not name the
        // crashed session.
        assertFalse(group.exists() && new String(Files.readAllBytes(group.toPath()), "UTF-8").contains(session));
        assertTrue(filesUnder(replayDir("events")).isEmpty());
    }

    @Test
    public void finishingTheLastActivityEndsTheSessionAtOnce() throws Exception {
        ActivityController<ExampleActivity> controller = launch();
        runFor(1000);
        // Events are stored under the group id, then the session id.
        String session = RecordingContext.instance().getSessionGroupId() + "/" + onlySession();
        controller.get().finish();
        controller.pause().stop().destroy();
        // This wait is 300 ms, far short of the 3.5 s that leave waits, so the events file must
        // come from finishing the activity and not from the inactivity timer.
        runFor(300);
        assertTrue(replayDir("events/" + session + "/events.json").exists());
    }

    /** A new manager on the same files, as after the app was killed and started again. */
    private SessionManager restart() {
        SessionManager manager = RoboGuice.getBaseApplicationInjector(app).getInstance(SessionManagerFactory.class).createManager("example-client");
        manager.start();
        return manager;
    }

    private String onlySession() {
        // The session id is the name of the folder holding the first capture frame, and the call
        // fails if no frame has been captured yet.
        List<File> frames = filesUnder(replayDir("captures"));
        assertFalse(frames.isEmpty());
        return frames.get(0).getParentFile().getName();
    }
}
