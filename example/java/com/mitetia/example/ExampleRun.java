package com.mitetia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mitetia.mobileReplay.util.FsProperties;
import com.mitetia.sdk.ForeSee;
import com.mitetia.stubs.ReplayServiceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.stream.Stream;

/**
 * Runs the example app under Robolectric as a user would: the replay stand-in is started, the app
 * is launched, kept in front for a few seconds (a tap, typing, a scroll, the survey invitation
 * accepted), then left. Prints what the SDK wrote under the app's files dir and what the stand-in
 * received. Started by the README's run command, not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        File received = Files.createTempDirectory("replay-service").toFile();
        ReplayServiceStub stub = ReplayServiceStub.start(new URL(FsProperties.instance().getUrlBase()).getPort(), received, Collections.<String>emptyList());
        try {
            ExampleApplication app = (ExampleApplication) RuntimeEnvironment.getApplication();
            System.out.println("ForeSee.start(app): " + app.sdkStarted);
            System.out.println("ForeSee.getVersion(): " + ForeSee.getVersion());
            System.out.println("configuration client id: " + ForeSee.getConfiguration().getClientId());

            ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
            ExampleActivity activity = controller.get();
            controller.windowFocusChanged(true);
            ForeSee.logReplayPageChange("home");
            runFor(3000);
            System.out.println("ForeSee.isRecording(): " + ForeSee.isRecording());

            touch(activity.list, MotionEvent.ACTION_DOWN, 0);
            touch(activity.list, MotionEvent.ACTION_MOVE, -40);
            touch(activity.list, MotionEvent.ACTION_UP, -40);
            activity.textField.setText("4111 1111 1111 1111");
            activity.button.performClick();
            runFor(3000);
            print("SDK files while in front, under " + app.getFilesDir(), new File(app.getFilesDir(), "session_replay"));

            ForeSee.checkIfEligibleForSurvey();
            runFor(200);
            AlertDialog invitation = (AlertDialog) ShadowDialog.getLatestDialog();
            System.out.println("invitation shown: " + (invitation != null && invitation.isShowing()));
            if (invitation != null) {
                invitation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            runFor(2000);

            controller.pause().stop();
            runFor(6000);

            print("SDK files after leaving (sent files are removed)", new File(app.getFilesDir(), "session_replay"));
            print("replay stand-in received", received);
        } finally {
            stub.stop();
        }
    }

    private static void touch(View view, int action, int dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f + dy, 0));
    }

    /** Lets the app run for the given time, the main looper kept in step with the clock. */
    private static void runFor(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static void print(String title, File dir) throws Exception {
        System.out.println("== " + title);
        if (!dir.exists()) {
            System.out.println("  (nothing)");
            return;
        }
        try (Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
            paths.filter(Files::isRegularFile).sorted().forEach(p ->
                    System.out.println("  " + dir.toPath().relativize(p) + "  " + p.toFile().length() + " bytes"));
        }
    }
}
