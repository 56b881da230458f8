/*
 * Drives the whole submission path end to end. The example activity records, an accepted survey
 * invitation marks its group for submission, and leaving the app queues an events task and a
 * captures task for each session. The task queue then uploads them to the replay service stub,
 * which writes what it gets under received. The helpers share the current activity controller and
 * collect finished group ids in submitted through an observer, and assertGroupArrives waits on
 * that list. The tests vary the conditions around this path: a blacklisted client, the service
 * down, a restart with a queue pending, a mobile data cap, and a task that cannot succeed.
 */
package com.mitetia.mobileReplay.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Injector;
import com.mitetia.example.ExampleActivity;
import com.mitetia.mobileReplay.RecordingContext;
import com.mitetia.mobileReplay.data.SessionRepository;
import com.mitetia.mobileReplay.domain.SessionEvents;
import com.mitetia.mobileReplay.http.FsServiceClient;
import com.mitetia.mobileReplay.session.Blacklisted;
import com.mitetia.mobileReplay.session.SessionManager;
import com.mitetia.mobileReplay.session.Submitting;
import com.mitetia.mobileReplay.session.Suspended;
import com.mitetia.mobileReplay.util.FsProperties;
import com.mitetia.sdk.ForeSee;
import com.mitetia.sdk.HostAppTestCase;
import com.mitetia.sdk.events.ReplayEventObserver;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import roboguice.RoboGuice;

/**
 * Blacklist check and submission of a session group to the replay stand-in, through the example
 * app, the real session manager, task queue and service client.
 */
public class SubmissionTest extends HostAppTestCase {

    /**
     * This is the activity currently in front; each relaunch replaces it so that leave always acts
     * on the live one.
     */
    private ActivityController<ExampleActivity> controller;
    /**
     * Group ids reported by onSubmissionCompleted; observeSubmissions has to run again after each
     * SDK restart, because resetSdk drops the recording context the old observer was added to.
     */
    private final List<String> submitted = new ArrayList<String>();

    /**
     * The manager is looked up on every call because restartSdk replaces the recording context,
     * and the manager with it.
     */
    private static SessionManager manager() {
        return RecordingContext.instance().getSessionManager();
    }

    /** Launches the app, records a while and accepts the survey invitation; returns the group. */
    private String recordAndAcceptInvitation() throws Exception {
        launchAndRecord();
        ForeSee.showInviteForSurveyID("app_survey");
        runFor(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runFor(100);
        // The observer is added only after acceptance, so submitted collects only completions that
        // come after this point.
        observeSubmissions();
        return manager().getSessionGroupId();
    }

    private void launchAndRecord() throws Exception {
        controller = launch();
        // Recording starts asynchronously after launch, so the test polls for it before timing the
        // one-second recording.
        waitFor(() -> ForeSee.isRecording());
        runFor(1000);
    }

    private void observeSubmissions() {
        RecordingContext.instance().addObserver(new ReplayEventObserver() {
            public void onRecordingDeactivated() { }
            public void onRecordingReactivated() { }
            public void onSubmissionCompleted(String groupId) { submitted.add(groupId); }
        });
    }

    /** Stops the process's SDK and starts it afresh on the same files, as the next launch does. */
    private void restartSdk() throws Exception {
        // resetSdk clears the static SDK state, so start really runs again instead of returning
        // false as a second start does.
        resetSdk();
        ForeSee.start(app);
        observeSubmissions();
        runFor(100);
    }

    private static void assertNothingReceived(String group) {
        assertFalse(new File(received, "events/" + group).exists() || new File(received, "captures/" + group).exists());
    }

    private SessionRepository repository() {
        return RoboGuice.getBaseApplicationInjector(app).getInstance(SessionRepository.class);
    }

    /**
     * Leaves the app and checks that the group's submission waits: the state Submitting, the
     * session's events then captures task persisted, its files kept, nothing received.
     */
    private String leaveAndAssertQueued(String group) throws Exception {
        leave(controller);
        runFor(1000);
        assertTrue(manager().getState() instanceof Submitting);
        // The queue is read back from the repository as JSON, so the check covers what a later
        // start would load, not only the queue held in memory.
        JsonArray tasks = new JsonParser().parse(repository().loadTaskQueue(group).toJson()).getAsJsonObject().getAsJsonArray("tasks");
        // One session was recorded, so there are exactly two tasks: its events, then its captures.
        assertEquals(2, tasks.size());
        JsonObject events = tasks.get(0).getAsJsonObject(), captures = tasks.get(1).getAsJsonObject();
        assertEquals("EventSubmissionTask", events.get("type").getAsString());
        assertEquals("CaptureSubmissionTask", captures.get("type").getAsString());
        String session = events.get("sessionId").getAsString();
        assertEquals(session, captures.get("sessionId").getAsString());
        assertEquals("example-client", captures.get("cid").getAsString());
        // Captures are already zipped into one archive for the session while the upload waits, and
        // the events files stay on disk.
        assertTrue(new File(replayDir("captures/" + group + "/" + session), "captures.zip").exists());
        assertFalse(filesUnder(replayDir("events/" + group + "/" + session)).isEmpty());
        assertNothingReceived(group);
        return session;
    }

    /** Leaves with the stand-in stopped (checking the submission waits), then starts it again. */
    private String leaveWithTheServiceDown(String group) throws Exception {
        stopReplayService();
        try {
            return leaveAndAssertQueued(group);
        } finally {
            restartReplayService();
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 250 ms of app time for up to 20 s (80 rounds), then checks once more so that
        // a timeout fails with a message.
        for (int t = 0; t < 20000 && !condition.call(); t += 250) runFor(250);
        assertTrue("timed out", condition.call());
    }

    /** The sorted names (without extension) of the files, or else folders, in the folder. */
    private static List<String> names(File dir) {
        List<String> names = new ArrayList<String>();
        // Strips only the last extension, so s.json and s.zip both give s and events can be
        // compared with captures by session id; a missing folder gives an empty list.
        for (String name : dir.exists() ? dir.list() : new String[0]) names.add(name.replaceAll("\\.\\w+$", ""));
        Collections.sort(names);
        return names;
    }

    /** Waits until the stand-in holds the events and captures of count sessions of the group. */
    private List<String> assertGroupArrives(final String group, final int count) throws Exception {
        final File events = new File(received, "events/" + group), captures = new File(received, "captures/" + group);
        // All three must hold at once: count sessions in each folder and the completion callback
        // for this group.
        waitFor(() -> names(events).size() == count && names(captures).size() == count && submitted.contains(group));
        // The same session ids must appear in both folders, so no session arrived with only half
        // its files sent.
        assertEquals(names(events), names(captures));
        // Each uploaded events file must start a JSON array of objects, and each captures upload
        // must open as a zip holding metadata.json.
        for (File file : filesUnder(events)) assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").startsWith("[{"));
        for (File file : filesUnder(captures)) try (ZipFile zip = new ZipFile(file)) { assertNotNull(zip.getEntry("metadata.json")); }
        // After success the local events, captures and submission folder are gone, the manager has
        // moved on to a new group id, and recording waits for reactivation.
        assertEquals(0, filesUnder(replayDir("events/" + group)).size());
        assertEquals(0, filesUnder(replayDir("captures/" + group)).size());
        assertFalse(replayDir("submission/" + group).exists());
        assertNotEquals(group, manager().getSessionGroupId());
        assertTrue(RecordingContext.instance().isPendingReactivation());
        return names(events);
    }

    /** The sessions' events then captures reached the stand-in in that order (times never decrease). */
    private static void assertArrivedInOrder(String group, String... sessions) throws Exception {
        // Starts at the epoch so the first file passes; files that never arrived are skipped and
        // do not break the ordering check.
        FileTime last = FileTime.fromMillis(0);
        for (String session : sessions) {
            for (File file : new File[] {new File(received, "events/" + group + "/" + session + ".json"), new File(received, "captures/" + group + "/" + session + ".zip")}) {
                if (!file.exists()) continue;
                FileTime time = Files.getLastModifiedTime(file.toPath());
                // Uses greater-or-equal because two uploads close together can share a timestamp.
                assertTrue(file.getName(), time.compareTo(last) >= 0);
                last = time;
            }
        }
    }

    /** This machine's TCP connections to the stand-in that are still open (Linux's /proc tables). */
    private static int connectionsOpenToTheService() throws Exception {
        // The port is formatted as four uppercase hex digits after a colon, the form the proc
        // tables use; port 8080, for example, becomes :1F90.
        String port = String.format(":%04X", new URL(FsProperties.instance().getUrlBase()).getPort());
        int open = 0;
        for (String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"}) {
            if (!new File(table).exists()) continue;
            for (String line : Files.readAllLines(Paths.get(table))) {
                String[] fields = line.trim().split("\\s+");
                // Field 2 is the remote address and port, and field 3 is the state, where 01 means
                // established; the header line never matches, so it is not counted.
                if (fields[2].endsWith(port) && fields[3].equals("01")) open++;
            }
        }
        return open;
    }

    @Test
    public void blacklistCheckBeforeEachSessionDecidesWhetherItRecords() throws Exception {
        launchAndRecord();
        try {
            // The entry has the form clientId:appVersion; after the relaunch, the blacklist check
            // must put the manager in Blacklisted and stop recording.
            restartReplayService("example-client:1.0");
            leave(controller);
            controller = launch();
            waitFor(() -> manager().getState() instanceof Blacklisted);
            assertFalse(ForeSee.isRecording());
            // Blacklisting also deletes the captures already taken in the earlier session.
            waitFor(() -> filesUnder(replayDir("captures")).isEmpty());

            // With the service unreachable the check cannot finish, and the manager must suspend
            // instead of recording.
            stopReplayService();
            leave(controller);
            controller = launch();
            waitFor(() -> manager().getState() instanceof Suspended);
            // The extra half second shows that recording does not start late either.
            runFor(500);
            assertFalse(ForeSee.isRecording());
        } finally {
            restartReplayService();
        }
    }

    @Test
    public void leavingAfterAnAcceptedInvitationSubmitsEverySessionOfTheGroup() throws Exception {
        launchAndRecord();
        leave(controller);
        String group = manager().getSessionGroupId();
        // Without an accepted invitation, leaving keeps the first session's events on disk instead
        // of submitting them.
        List<String> first = names(replayDir("events/" + group));
        assertEquals(1, first.size());
        // The relaunch keeps the same group, so the invitation accepted now covers both sessions.
        assertEquals(group, recordAndAcceptInvitation());
        leave(controller);
        List<String> sessions = assertGroupArrives(group, 2);
        assertTrue(sessions.containsAll(first));
        // There are two sessions, so 1 - indexOf picks the other one (index 0 gives 1, index 1
        // gives 0), and the first recorded session must arrive before the second.
        assertArrivedInOrder(group, first.get(0), sessions.get(1 - sessions.indexOf(first.get(0))));
        // each upload closed its connection
        waitFor(() -> connectionsOpenToTheService() == 0);
    }

    @Test
    public void withTheServiceDownTheQueueWaitsUntilANetworkConnects() throws Exception {
        String group = recordAndAcceptInvitation();
        String session = leaveWithTheServiceDown(group);
        // The service is back by now, yet nothing is sent until a connectivity change wakes the
        // queue.
        runFor(500);
        assertNothingReceived(group);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, mobile));
        assertEquals(Collections.singletonList(session), assertGroupArrives(group, 1));
    }

    @Test
    public void theNextStartResumesAQueuedSubmissionAndKeepsTheNewGroup() throws Exception {
        String group = recordAndAcceptInvitation();
        String session = leaveWithTheServiceDown(group);
        // The restarted SDK loads the persisted queue and uploads it to the service's new received
        // folder.
        restartSdk();
        assertEquals(Collections.singletonList(session), assertGroupArrives(group, 1));
        // A second restart must keep the group that started after the submission and not go back
        // to the submitted one.
        restartSdk();
        assertNotEquals(group, manager().getSessionGroupId());
    }

    @Test
    public void onMobileDataASubmissionPastTheDataCapWaitsForWifi() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals(ConnectivityManager.TYPE_MOBILE, connectivity.getActiveNetworkInfo().getType());
        // 20 MB already sent on mobile data (the monitor's persisted count)
        app.getSharedPreferences("mobileReplay.bandwidth", Context.MODE_PRIVATE).edit().putLong("mobileBytesUsed", 20L << 20).commit();
        // With that count preset, the submission must stay queued on mobile data even though the
        // service is up.
        String group = recordAndAcceptInvitation();
        String session = leaveAndAssertQueued(group);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Both the active network and a broadcast change here: the shadow answers later queries
        // with wifi, and the broadcast prompts the queue to try again.
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
        assertEquals(Collections.singletonList(session), assertGroupArrives(group, 1));
    }

    @Test
    public void aTaskThatCannotSucceedIsDroppedAndTheRestOfTheQueueRuns() throws Exception {
        Injector injector = RoboGuice.getBaseApplicationInjector(app);
        SessionRepository repository = injector.getInstance(SessionRepository.class);
        // The 1- and 2- prefixes make names sort the sessions in queue order.
        String group = UUID.randomUUID().toString(), lost = "1-" + UUID.randomUUID(), kept = "2-" + UUID.randomUUID();
        repository.persistSessionEvents(group, lost, new SessionEvents());
        repository.persistSessionEvents(group, kept, new SessionEvents());
        // Only kept gets capture bytes, so the captures task for lost has nothing to send and must
        // be dropped while the rest of the queue still runs.
        Files.write(repository.retrieveCaptureFile(group, kept).toPath(), new byte[] {1, 2, 3});
        // The queue is built directly, without the manager, with one events and captures pair per
        // session in the order added.
        SessionTaskQueue queue = new SessionTaskQueue(group);
        queue.addSession(lost, "example-client");
        queue.addSession(kept, "example-client");
        // A one-element array, so the completion lambda can set the flag.
        final boolean[] done = {false};
        queue.start(injector.getInstance(FsServiceClient.class), repository, () -> done[0] = true);
        waitFor(() -> done[0]);
        assertEquals(Arrays.asList(lost, kept), names(new File(received, "events/" + group)));
        assertEquals(Collections.singletonList(kept), names(new File(received, "captures/" + group)));
        assertArrivedInOrder(group, lost, kept);
        // A finished queue is removed from the repository, so nothing is left to resume on a later
        // start.
        assertNull(repository.loadTaskQueue(group));
    }
}
