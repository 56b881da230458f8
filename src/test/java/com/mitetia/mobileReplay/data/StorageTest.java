/*
 * Checks what the recorder writes for a session and how the repository reads it back. While
 * recording, a session's captures directory holds metadata.json, an array of DiffSets, plus the
 * first whole frame and later only changed regions as images. Each stored set adds an imageMarker
 * event to jobQueueEvents.json. At session end the captures become captures.zip and the events a
 * merged events.json. Other tests cover storage limits, a failed frame write, and
 * SessionRepositoryImpl reading missing or malformed files as nothing stored.
 */
package com.mitetia.mobileReplay.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.Gson;
import com.mitetia.example.ExampleActivity;
import com.mitetia.mobileReplay.domain.DiffSet;
import com.mitetia.mobileReplay.domain.ImageDiff;
import com.mitetia.mobileReplay.domain.SessionEvents;
import com.mitetia.mobileReplay.jobQueue.EndSessionJob;
import com.mitetia.sdk.ForeSee;
import com.mitetia.sdk.HostAppTestCase;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Scanner;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import roboguice.RoboGuice;

public class StorageTest extends HostAppTestCase {

    /**
     * One parser for every metadata.json read, each holding a JSON array of DiffSet.
     */
    private static final Gson gson = new Gson();

    @Test
    public void firstFrameIsStoredWholeThenOnlyChangedRegions() throws Exception {
        ActivityController<ExampleActivity> controller = launch();
        controller.get().list.setVerticalScrollBarEnabled(false); // no fading
        settle(1000);
        // session() requires a single group and takes its first session directory.
        File dir = session("captures");
        DiffSet first = diffSets(dir)[0];
        assertTrue(first.isFullScreen());
        // The full-screen set's image is stored as <timestamp>_0.jpg.
        assertTrue(new File(dir, first.getTimestamp() + "_0.jpg").exists());
        // marker builds the exact JSON text of an imageMarker, so the match needs timestamp before
        // type and no spaces between.
        assertTrue(read(new File(session("events"), "jobQueueEvents.json")).contains(marker(first.getTimestamp())));

        settle(1500); // a frame without the scrollbar
        // Set count and base frame names are taken once the scrollbar frame has passed, for
        // comparison after another quiet 1.5 s.
        int stored = diffSets(dir).length;
        List<String> base = names(dir, "\\d+\\.jpg");
        settle(1500);
        assertEquals(stored, diffSets(dir).length); // unchanged frames store nothing
        assertEquals(1, names(dir, "\\d+\\.jpg").size()); // each base goes after its diff
        // The single base frame is a different file than before, so a new base replaces the old
        // one even when no set is stored.
        assertFalse(base.equals(names(dir, "\\d+\\.jpg")));

        // A text change on the button makes the next stored set a partial one. Each of its regions
        // carries that set's timestamp as prefix and has its own file.
        controller.get().button.setText("Paid");
        settle(1500);
        DiffSet[] sets = diffSets(dir);
        assertTrue(sets.length > stored);
        assertFalse(sets[stored].isFullScreen());
        for (ImageDiff diff : sets[stored].getDiffs()) {
            assertTrue(diff.getName().startsWith(sets[stored].getTimestamp() + "_"));
            assertTrue(new File(dir, diff.getName() + ".jpg").exists());
        }
    }

    @Test
    public void sessionEndMergesTheJobQueueEventsAndZipsTheCaptures() throws Exception {
        ActivityController<ExampleActivity> controller = launch();
        settle(1500);
        controller.get().button.setText("Paid");
        settle(1000);
        leave(controller);
        File dir = session("captures");
        // After the session ends, only captures.zip is left in the captures directory.
        assertEquals(Arrays.asList("captures.zip"), Arrays.asList(dir.list()));
        ZipFile zip = new ZipFile(new File(dir, "captures.zip"));
        // The \A delimiter makes Scanner return the whole metadata entry as one token.
        DiffSet[] sets = gson.fromJson(new Scanner(zip.getInputStream(zip.getEntry("metadata.json"))).useDelimiter("\\A").next(), DiffSet[].class);
        // The zip must hold exactly metadata.json plus one .jpg for each diff of every set.
        TreeSet<String> expected = new TreeSet<String>(Collections.singleton("metadata.json"));
        String events = read(new File(session("events"), "events.json"));
        for (DiffSet set : sets) {
            // Every stored set's marker was merged into events.json at session end.
            assertTrue(events.contains(marker(set.getTimestamp())));
            for (ImageDiff diff : set.getDiffs()) expected.add(diff.getName() + ".jpg");
        }
        TreeSet<String> entries = new TreeSet<String>();
        for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) entries.add(e.nextElement().getName());
        zip.close();
        assertTrue(sets.length >= 2);
        assertEquals(expected, entries);
    }

    @Test
    public void storageOverTheLimitSuspendsRecording() throws Exception {
        ActivityController<ExampleActivity> controller = launch();
        settle(1500);
        assertTrue(ForeSee.isRecording());
        File filler = new File(replayDir(""), "filler");
        RandomAccessFile file = new RandomAccessFile(filler, "rw");
        // One megabyte over STORAGE_LIMIT_ABSOLUTE; setLength sizes the file without writing its
        // content.
        file.setLength((long) ((CapacityMonitor.STORAGE_LIMIT_ABSOLUTE + 1) * FileSystemConstants.BYTES_IN_MEGABYTE));
        file.close();
        // as if the recorder had written it
        RoboGuice.getBaseApplicationInjector(app).getInstance(CapacityMonitor.class).adjustUsedSpaceEstimate(filler.length());
        // Recording stops at the next change and writes nothing more.
        assertSuspendedAfterAChange(controller);
        // A repository built on a new capacity monitor also refuses to start a session while the
        // filler is on disk.
        assertFalse(new SessionRepositoryImpl(app, new CapacityMonitorImpl(app)).requestSessionStart(true));
        filler.delete();
    }

    @Test
    public void deviceStorageLowSuspendsRecording() throws Exception {
        ActivityController<ExampleActivity> controller = launch();
        settle(1500);
        assertTrue(ForeSee.isRecording());
        // The platform's low device storage broadcast, delivered to the app's receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        settle(200);
        assertSuspendedAfterAChange(controller);
    }

    /**
     * Compares the session's sorted file names around a button change, so any frame, region or
     * metadata write after the change fails the test.
     */
    private void assertSuspendedAfterAChange(ActivityController<ExampleActivity> controller) throws Exception {
        File dir = session("captures");
        List<String> before = names(dir, ".*");
        controller.get().button.setText("Paid");
        settle(1500);
        assertFalse(ForeSee.isRecording());
        assertEquals(before, names(dir, ".*"));
    }

    @Test
    public void aFailedFrameWriteDeletesTheSession() throws Exception {
        ActivityController<ExampleActivity> controller = launch();
        settle(1500);
        File captures = session("captures"), events = session("events");
        // The session's captures directory is replaced by a plain file of the same name, so
        // writing the next frame into it fails.
        for (File f : captures.listFiles()) f.delete();
        captures.delete();
        assertTrue(captures.createNewFile()); // the next frame cannot be written
        controller.get().button.setText("Paid");
        settle(1500);
        assertFalse(ForeSee.isRecording());
        // The failed write removes both the captures and the events directory of the session.
        assertFalse(captures.exists());
        assertFalse(events.exists());
    }

    @Test
    public void missingOrUnreadableFilesReadAsNothingStored() throws Exception {
        for (File f : filesUnder(replayDir(""))) f.delete(); // what the host app's start wrote
        SessionRepositoryImpl repository = new SessionRepositoryImpl(app, new CapacityMonitorImpl(app));
        String[] files = {"session_json/sessionData.json", "session_json/sessionGroup.json", "sessionState.json", "submission/g/taskQueue.json"};
        // The first round has no files at all. The second writes the same truncated JSON to every
        // file, and each read must give null both times.
        for (String content : new String[] {null, "{\"id\": [tru"}) {
            for (String name : files) {
                if (content != null) write(replayDir(name), content);
            }
            assertNull(repository.retrieveSessionGroupId());
            assertNull(repository.retrieveSessionGroup());
            assertNull(repository.retrieveSessionState());
            assertNull(repository.loadTaskQueue("g"));
        }
        // A group and session never written read as an empty list, empty events, null JSON and no
        // image.
        assertTrue(repository.retrieveDiffSets("g", "s").isEmpty());
        assertTrue(repository.retrieveSessionEvents("g", "s", "jobQueueEvents.json").getEvents("g", "s").isEmpty());
        assertNull(repository.retrieveSessionEventJson("g", "s"));
        assertNull(repository.retrieveImage("g", "s", "1.jpg"));
    }

    @Test
    public void unreadableSessionDataDeletesTheSessionAtItsEnd() throws Exception {
        SessionRepositoryImpl repository = new SessionRepositoryImpl(app, new CapacityMonitorImpl(app));
        // Valid events are stored, then overwritten with truncated JSON, so the end job meets
        // unreadable session data.
        repository.persistSessionEvents("g", "s", new SessionEvents());
        write(new File(replayDir("events/g/s"), "jobQueueEvents.json"), "{\"g/s\": [{");
        repository.persistDiffSets("g", "s", new ArrayList<DiffSet>());
        // The job is run directly, and the half second after gives it time before the directories
        // are checked.
        new EndSessionJob("g", "s").execute(app, repository);
        runFor(500);
        // Both session directories are gone after the job.
        assertFalse(replayDir("events/g/s").exists());
        assertFalse(replayDir("captures/g/s").exists());
    }

    private File session(String sub) {
        File[] groups = replayDir(sub).listFiles();
        assertEquals(1, groups.length);
        return groups[0].listFiles()[0];
    }

    private static DiffSet[] diffSets(File dir) {
        return gson.fromJson(read(new File(dir, "metadata.json")), DiffSet[].class);
    }

    private static String marker(long timestamp) {
        return "\"timestamp\":" + timestamp + ",\"type\":\"imageMarker\"";
    }

    private static List<String> names(File dir, String regex) {
        List<String> names = new ArrayList<String>();
        for (String name : dir.list()) {
            if (name.matches(regex)) names.add(name);
        }
        // File.list gives no fixed order, so names are sorted before lists are compared.
        Collections.sort(names);
        return names;
    }

    private static String read(File file) {
        return FileSystemHelper.readAllTextInFile(file);
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
    }
}
