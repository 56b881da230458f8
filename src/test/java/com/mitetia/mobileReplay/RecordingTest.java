/*
 * Drives the example activity through launch, input, pause and resume on the Robolectric clock,
 * then reads what the recorder left under the replay directory. It checks frame files under
 * captures/<group>/<session> and the events.json files under events. Time moves only through
 * runFor, so each test interleaves actions with fixed waits and asserts on the files afterwards.
 * newFrames polls the captures tree every 50 ms and counts only names not already in the shared
 * frames set, so frame counts stay right when files later disappear.
 */
package com.mitetia.mobileReplay;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mitetia.example.ExampleActivity;
import com.mitetia.sdk.ForeSee;
import com.mitetia.sdk.HostAppTestCase;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The recording jobs, tried from the example app through ForeSee. */
public class RecordingTest extends HostAppTestCase {

    /**
     * Names of whole frames seen in any poll of the current test. JUnit builds a new instance for
     * each test, so the set starts empty each time, and a name stays counted once even after its
     * file is gone.
     */
    private final Set<String> frames = new HashSet<String>();

    @Test
    public void framesAreCapturedAtTheCaptureRateWhileTheActivityIsInFront() throws Exception {
        ActivityController<ExampleActivity> controller = launch();
        newFrames(1000);
        assertTrue(ForeSee.isRecording());
        List<File> sessions = sessionDirs();
        // After a second in front there is one recording session, stored one level below its group
        // directory.
        assertEquals(1, sessions.size());
        // The session directory's parent is named after the session group id held by
        // RecordingContext; sessions are grouped that way on disk.
        assertEquals(RecordingContext.instance().getSessionGroupId(), sessions.get(0).getParentFile().getName());
        // Two seconds at the default rate. The bounds below accept 2 to 6 frames, around the four
        // that a 500 ms period gives.
        int normal = newFrames(2000);
        // the running hands-off schedule ignores rate changes: a new rate applies from the next attach
        ForeSee.setCaptureRate(100);
        // The pause and one second of resumed running let the next attach take up the 100 ms rate
        // before counting starts.
        reattach(controller, 300);
        int fast = newFrames(2000);
        ForeSee.resetCaptureRate();
        reattach(controller, 300);
        int reset = newFrames(2000);
        assertTrue("frames at 500 ms: " + normal, normal >= 2 && normal <= 6);
        // At 100 ms, two seconds hold about twenty frames. The check only asks for at least twice
        // the default count plus two, for example 10 or more when normal is 4.
        assertTrue("frames at 100 ms: " + fast, fast >= 2 * normal + 2);
        // resetCaptureRate brings back the default period from the next attach, so the count falls
        // back into the same window.
        assertTrue("frames after reset: " + reset, reset >= 2 && reset <= 6);
    }

    @Test
    public void touchesTypingRotationOrientationAndPagesAreEventsOfTheSession() throws Exception {
        // Both sensors are added to the shadow SensorManager before launch so the recorder can
        // listen to them when the activity attaches. One reading of each is sent further down.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        ActivityController<ExampleActivity> controller = launch();
        runFor(1000);
        View list = controller.get().list;
        // A drag, then a gesture that is cancelled, then a tap. The expected list shows that the
        // cancel adds nothing and leaves the second down without an up.
        touch(list, MotionEvent.ACTION_DOWN, 0);
        touch(list, MotionEvent.ACTION_MOVE, 20);
        touch(list, MotionEvent.ACTION_UP, 20);
        touch(list, MotionEvent.ACTION_DOWN, 0);
        touch(list, MotionEvent.ACTION_CANCEL, 0); // the gesture taken away: no up follows
        touch(list, MotionEvent.ACTION_DOWN, 0);
        touch(list, MotionEvent.ACTION_UP, 0);
        // Typing into the field is recorded as a TOUCH_MASKED event, so the digits never reach the
        // event data.
        controller.get().textField.setText("4111");
        // Gravity along z plus a magnetic reading together give the one device-orientation event
        // whose roll is counted at the end.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.8f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[]{0, 30, -40}).build());
        // Turning the display to 180 degrees yields the second interfaceOrientation event, DOWN,
        // after the PORTRAIT one recorded at start.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        runFor(1000);
        // Half a second away is under the two-second limit, so the resume continues the same
        // session.
        controller.pause();
        runFor(500);
        controller.resume();
        ForeSee.logReplayPageChange("checkout"); // before the first frame of the attached activity
        runFor(1000);
        leave(controller);

        // Events are in recording order: the masked typing event follows all touches because the
        // text was set after them.
        assertEquals(asList("TOUCH_DOWN", "MOVE", "TOUCH_UP", "TOUCH_DOWN", "TOUCH_DOWN", "TOUCH_UP", "TOUCH_MASKED"), events("touch", "type"));
        String page = ExampleActivity.class.getName();
        // The activity's page event for the second attach lands after the page change the app
        // logged before its first frame, giving activity, checkout, activity.
        assertEquals(asList(page, "checkout", page), events("pageChange", "pageName"));
        assertEquals(asList("PORTRAIT", "DOWN"), events("interfaceOrientation", "orientation"));
        // The single pair of sensor readings gives exactly one device-orientation event.
        assertEquals(1, events("deviceOrientation", "roll").size());
    }

    @Test
    public void aRegisteredFragmentViewIsWalkedBeforeAnyLayoutPass() throws Exception {
        ActivityController<ExampleActivity> controller = launch();
        runFor(1000);
        // The fragment view is built here and never attached or laid out, so only the registration
        // call can have walked it.
        LinearLayout fragmentView = new LinearLayout(controller.get());
        EditText field = new EditText(controller.get());
        Button button = new Button(controller.get());
        fragmentView.addView(field);
        fragmentView.addView(button);
        fragmentView.addView(new DatePicker(controller.get())); // calendar mode: no CalendarView
        ForeSee.registerFragmentView(fragmentView);
        ForeSee.registerFragmentView(fragmentView);
        assertEquals(1, shadowOf(field).getWatchers().size()); // walked twice, watched once
        // Typing comes first, so its masked event precedes the button's touches.
        field.setText("1234");
        long now = SystemClock.uptimeMillis();
        // Both events share one down time, with the up 50 ms later, which makes a single tap at
        // (5,5).
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        leave(controller);

        assertEquals(asList("TOUCH_MASKED", "TOUCH_DOWN", "TOUCH_UP"), events("touch", "type"));
    }

    @Test
    public void touchingOrInterfaceActivityHoldsCaptureUntilTheInterfaceSettles() throws Exception {
        // At 100 ms a 600 ms window would normally hold several frames, so a count of zero shows
        // capture was held, not slowed.
        ForeSee.setCaptureRate(100);
        ActivityController<ExampleActivity> controller = launch();
        newFrames(1000);
        View button = controller.get().button;
        // Holding a finger down on the button holds capture until the up below.
        touch(button, MotionEvent.ACTION_DOWN, 0);
        newFrames(200); // a frame under way may still land
        assertEquals(0, newFrames(600));
        // After the release the interface settles and frames come back within 600 ms.
        touch(button, MotionEvent.ACTION_UP, 0);
        assertTrue(newFrames(600) > 0);

        // Interface activity reported every 50 ms keeps capture held through all 600 counted
        // milliseconds; once the reports stop, frames resume.
        assertEquals(0, framesWhileRepeating(ForeSee::registerInterfaceActivity));
        assertTrue(newFrames(600) > 0);
        ListView list = controller.get().list; // the walker listens to its scrolls
        // Scrolling the list every 50 ms holds capture the same way.
        assertEquals(0, framesWhileRepeating(() -> list.scrollListBy(10)));
        assertTrue(newFrames(600) > 0);
    }

    @Test
    public void aPauseUnderTwoSecondsKeepsTheSessionALongerOneEndsItAndTheNextResumeBeginsANewOne() throws Exception {
        ActivityController<ExampleActivity> controller = launch();
        runFor(1000);
        // A one-second pause is under two seconds, so the recorder is still on its single session.
        reattach(controller, 1000);
        assertTrue(ForeSee.isRecording());
        List<File> sessions = sessionDirs();
        assertEquals(1, sessions.size());

        controller.pause();
        // Three and a half seconds paused is over two seconds, so the session ends before the
        // resume.
        runFor(3500);
        assertFalse(ForeSee.isRecording());
        File ended = sessions.get(0);
        assertTrue(new File(ended, "captures.zip").exists()); // the EndSessionJob packaged it
        // Events of the ended session sit under events/<group>/<session>/, mirroring its captures
        // path.
        assertTrue(new File(replayDir("events"), ended.getParentFile().getName() + "/" + ended.getName() + "/events.json").exists());

        controller.resume(); // after the blacklist check (not listed)
        runFor(1000);
        assertTrue(ForeSee.isRecording());
        // The resume opens a second session directory beside the ended one, which keeps its zip.
        assertEquals(2, sessionDirs().size());
    }

    @Test
    public void decliningTheInvitationStopsCaptureAndDeletesAllStoredDataUntilResetState() throws Exception {
        ActivityController<ExampleActivity> controller = launch();
        runFor(1000);
        assertFalse(filesUnder(replayDir("captures")).isEmpty());
        // The click and the eligibility check bring up the invitation dialog, whose negative
        // button is pressed next.
        controller.get().button.performClick();
        ForeSee.checkIfEligibleForSurvey();
        runFor(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        runFor(500);
        assertFalse(ForeSee.isRecording());
        // Recording stays off with reactivation pending, and no frame is written in the next
        // second.
        assertTrue(RecordingContext.instance().isPendingReactivation());
        assertEquals(0, newFrames(1000));
        // Every stored file except sessionState.json has been deleted from the replay directory.
        assertEquals(asList(new File(replayDir(""), "sessionState.json")), filesUnder(replayDir("")));

        // resetState turns recording back on within a second, with no new attach.
        ForeSee.resetState();
        runFor(1000);
        assertTrue(ForeSee.isRecording());
        assertTrue(newFrames(1000) > 0);
    }

    @Test
    public void disablingStopsRecordingUntilEnabled() throws Exception {
        ActivityController<ExampleActivity> controller = launch();
        runFor(1000);
        // Disabling stops the running recorder within half a second.
        RecordingContext.instance().disableRecording();
        runFor(500);
        assertFalse(RecordingContext.instance().isEnabled());
        assertFalse(ForeSee.isRecording());
        assertEquals(0, newFrames(1000));
        // A new attach does not restart a disabled recorder.
        reattach(controller, 200);
        assertFalse(ForeSee.isRecording());

        RecordingContext.instance().enableRecording();
        // After enabling, the next attach starts recording again.
        reattach(controller, 200);
        assertTrue(RecordingContext.instance().isEnabled());
        assertTrue(ForeSee.isRecording());
        assertTrue(newFrames(1000) > 0);
    }

    /** Lets the app run; returns how many frames (&lt;time&gt;.jpg) were first seen saved meanwhile. */
    private int newFrames(long millis) throws InterruptedException {
        // Each 50 ms step is followed by a full scan of the captures tree. millis is rounded up to
        // a multiple of 50, so 120 runs three steps, 150 ms.
        int before = frames.size();
        for (long t = 0; t < millis; t += 50) {
            runFor(50);
            for (File file : filesUnder(replayDir("captures"))) {
                // Only names made of digits plus .jpg count; region files named <time>_<n>.jpg do
                // not match.
                if (file.getName().matches("\\d+\\.jpg")) frames.add(file.getName());
            }
        }
        // Only names added by this call are counted, however often the same file was seen.
        return frames.size() - before;
    }

    /** Pauses the activity for the given time, then lets it run resumed for a second. */
    private static void reattach(ActivityController<ExampleActivity> controller, long pause) throws InterruptedException {
        controller.pause();
        runFor(pause);
        controller.resume();
        runFor(1000);
    }

    /** Frames saved while the action repeats every 50 ms, from 200 ms after its first run. */
    private int framesWhileRepeating(Runnable action) throws InterruptedException {
        // The first run starts the effect. The 200 ms after it are not counted, so a frame already
        // under way cannot spoil an expected zero.
        action.run();
        newFrames(200);
        int frames = 0;
        // Twelve runs 50 ms apart, so 600 ms are counted in all.
        for (int i = 0; i < 12; i++) {
            action.run();
            frames += newFrames(50);
        }
        return frames;
    }

    private List<File> sessionDirs() {
        List<File> sessions = new ArrayList<File>();
        // listFiles returns null while captures does not exist, which counts as no sessions.
        File[] groups = replayDir("captures").listFiles();
        for (File group : groups == null ? new File[0] : groups) {
            // Each child of a group directory is one session directory.
            sessions.addAll(asList(group.listFiles()));
        }
        return sessions;
    }

    /** The given field of the data of each event of that type, in every session's events JSON. */
    private List<String> events(String type, String field) throws Exception {
        List<String> values = new ArrayList<String>();
        for (File file : filesUnder(replayDir("events"))) {
            // Only the merged events.json files count; any other file in a session's events
            // directory is skipped.
            if (!file.getName().equals("events.json")) continue;
            try (FileReader reader = new FileReader(file)) {
                // Each file holds a JSON array of objects whose eventData has a type and a data
                // object holding the field read here.
                for (JsonElement element : JsonParser.parseReader(reader).getAsJsonArray()) {
                    JsonObject event = element.getAsJsonObject().getAsJsonObject("eventData");
                    if (event.get("type").getAsString().equals(type)) {
                        values.add(event.getAsJsonObject("data").get(field).getAsString());
                    }
                }
            }
        }
        return values;
    }
}
