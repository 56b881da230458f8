package com.mitetia.mobileReplay.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.mitetia.example.ExampleActivity;
import com.mitetia.mobileReplay.RecordingContext;
import com.mitetia.sdk.ForeSee;
import com.mitetia.sdk.HostAppTestCase;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import roboguice.RoboGuice;

/** The transitions the session manager drives, from the example app. */
public class SessionManagerTest extends HostAppTestCase {

    @Test
    public void aStateThatPersistsSurvivesARestartOthersStartAfresh() throws Exception {
        launch();
        runFor(1000);
        SessionManager afterRecording = restart();
        runFor(500); // its blacklist check
        assertTrue(afterRecording.isEnabled());
        assertFalse(afterRecording.isPendingReactivation());

        RecordingContext.instance().disableRecording();
        assertFalse(restart().isEnabled());

        RecordingContext.instance().enableRecording();
        RecordingContext.instance().deactivateRecording();
        assertTrue(restart().isPendingReactivation());
    }

    @Test
    public void aCrashAbortsTheSession() throws Exception {
        launch();
        runFor(1000);
        String session = onlySession();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
        assertFalse(ForeSee.isRecording());
        runFor(500);
        File group = replayDir("session_json/sessionGroup.json");
        assertFalse(group.exists() && new String(Files.readAllBytes(group.toPath()), "UTF-8").contains(session));
        assertTrue(filesUnder(replayDir("events")).isEmpty());
    }

    @Test
    public void finishingTheLastActivityEndsTheSessionAtOnce() throws Exception {
        ActivityController<ExampleActivity> controller = launch();
        runFor(1000);
        String session = onlySession();
        controller.get().finish();
        controller.pause();
        runFor(300);
        assertEquals(1, eventFiles(session).size());
    }

    @Test
    public void lowStorageSuspendsCaptureUntilTheSessionEnds() throws Exception {
        ActivityController<ExampleActivity> controller = launch();
        runFor(1000);
        String session = onlySession();
        app.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        runFor(300);
        assertFalse(ForeSee.isRecording());
        Set<String> frames = frameNames();
        runFor(1000);
        assertTrue(frames.containsAll(frameNames()));
        leave(controller);
        assertEquals(1, eventFiles(session).size());
    }

    @Test
    public void anAcceptedInvitationSubmitsTheGroupWhenTheSessionEnds() throws Exception {
        ActivityController<ExampleActivity> controller = launch();
        runFor(1000);
        String group = RecordingContext.instance().getSessionGroupId();
        String session = onlySession();
        ForeSee.incrementSignificantEventCountWithKey("pay");
        ForeSee.checkIfEligibleForSurvey();
        runFor(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runFor(500);
        assertTrue(ForeSee.isRecording());
        leave(controller);
        runFor(2000);
        assertTrue(new File(received, "events/" + group + "/" + session + ".json").exists());
        assertTrue(new File(received, "captures/" + group + "/" + session + ".zip").exists());
        assertTrue(RecordingContext.instance().isPendingReactivation());
    }

    /** A new manager on the same files, as after the app was killed and started again. */
    private SessionManager restart() {
        SessionManager manager = RoboGuice.getBaseApplicationInjector(app).getInstance(SessionManagerFactory.class).createManager("example-client");
        manager.start();
        return manager;
    }

    private String onlySession() {
        List<File> frames = filesUnder(replayDir("captures"));
        assertFalse(frames.isEmpty());
        return frames.get(0).getParentFile().getName();
    }

    private Set<String> frameNames() {
        Set<String> names = new HashSet<String>();
        for (File file : filesUnder(replayDir("captures"))) {
            if (file.getName().matches("\\d+\\.jpg")) names.add(file.getName());
        }
        return names;
    }

    private List<File> eventFiles(String session) {
        List<File> files = new ArrayList<File>();
        for (File file : filesUnder(replayDir("events"))) {
            if (file.getName().equals("events.json") && file.getParentFile().getName().equals(session)) files.add(file);
        }
        return files;
    }
}
