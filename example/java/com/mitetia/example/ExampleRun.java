package com.mitetia.example;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;

import com.mitetia.sdk.ForeSee;
import com.mitetia.sdk.HostAppTestCase;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Runs the example app under Robolectric as a user would: the replay stand-in is started, the app
 * is launched, kept in front for a few seconds (a tap, typing, a scroll, the survey invitation
 * accepted), then left. Prints what the SDK wrote under the app's files dir and what the stand-in
 * received. Started by the README's run command, not part of the test suite.
 */
public class ExampleRun extends HostAppTestCase {

    @Test
    public void run() throws Exception {
        System.out.println("ForeSee.start(app): " + ((ExampleApplication) app).sdkStarted);
        System.out.println("ForeSee.getVersion(): " + ForeSee.getVersion());
        System.out.println("configuration client id: " + ForeSee.getConfiguration().getClientId());

        ActivityController<ExampleActivity> controller = launch();
        ExampleActivity activity = controller.get();
        // Names the page before the first capture window, so the next three seconds are recorded
        // under "home".
        ForeSee.logReplayPageChange("home");
        runFor(3000);
        System.out.println("ForeSee.isRecording(): " + ForeSee.isRecording());

        // Down, move and up together make one drag gesture on the list.
        touch(activity.list, MotionEvent.ACTION_DOWN, 0);
        touch(activity.list, MotionEvent.ACTION_MOVE, -40);
        touch(activity.list, MotionEvent.ACTION_UP, -40);
        activity.textField.setText("4111 1111 1111 1111");
        // Counts the "pay" significant event before the survey check below.
        activity.button.performClick();
        runFor(3000);
        print("SDK files while in front, under " + app.getFilesDir(), replayDir(""));

        ForeSee.checkIfEligibleForSurvey();
        // Gives the invitation time to appear before the latest dialog is read.
        runFor(200);
        AlertDialog invitation = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("invitation shown: " + (invitation != null && invitation.isShowing()));
        // When no invitation was shown, nothing is clicked and the run goes on.
        if (invitation != null) {
            invitation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        runFor(2000);

        // Paused before stopped, in the order a user leaving the app causes.
        controller.pause().stop();
        // Six seconds let the SDK send what it stored; the next listing shows what remained.
        runFor(6000);

        print("SDK files after leaving (sent files are removed)", replayDir(""));
        print("replay stand-in received", received);
    }

    private static void print(String title, File dir) {
        System.out.println("== " + title);
        List<File> files = filesUnder(dir);
        // Sorted by path so the listing has the same order on every run.
        Collections.sort(files);
        if (files.isEmpty()) System.out.println("  (nothing)");
        for (File file : files) {
            // Each path is shown relative to dir, followed by its size.
            System.out.println("  " + dir.toPath().relativize(file.toPath()) + "  " + file.length() + " bytes");
        }
    }
}
