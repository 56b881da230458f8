/*
 * Tests the ForeSee SDK through the example host app under Robolectric: start-up, session
 * broadcasts, eligibility checks, and the invitation and survey dialogs. Each test acts through
 * ForeSee's static calls or Robolectric controllers, then asserts on what the shadows recorded:
 * the dialogs shown, the survey WebView's last URL, broadcast intents, tracker log lines, and the
 * observer callbacks gathered in calls. Work posted to the main looper by clicks, dismissals and
 * launches is run by idle() before asserting. Several tests set ForeSee.instance to null so that
 * the facade they check is the one their own start call creates.
 */
package com.mitetia.sdk;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mitetia.example.ExampleActivity;
import com.mitetia.mobileReplay.NoOpRecordingModule;
import com.mitetia.mobileReplay.RecordingContext;
import com.mitetia.mobileReplay.session.PendingSubmission;
import com.mitetia.sdk.configuration.ConfigurationLoader;
import com.mitetia.sdk.constants.Values;
import com.mitetia.sdk.internal.NoOpForeSeeFacade;
import com.mitetia.sdk.tracker.TrackingContext;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Start, session tracking and the survey jobs, through ForeSee in the example host app. */
public class SurveyTest extends HostAppTestCase {

    /**
     * Observer callbacks in arrival order, as strings such as "onInvitePresented:app_survey";
     * filled only in tests that register observer(calls), here through launchRecording.
     */
    private final List<String> calls = new ArrayList<String>();

    /**
     * Runs every task queued on the main looper, so listener results from a click, dismiss or
     * cancel exist before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes a DialogInterface button constant; the latest dialog must be an AlertDialog, or the
     * cast fails.
     */
    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // The button's listener posts its follow-up work, so the looper is drained before callers
        // check calls or state.
        idle();
    }

    private static WebView surveyPage() {
        // Expects the survey dialog's content view to hold the WebView as its first child; another
        // layout would make the cast fail.
        return (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Launches the example activity and waits until the recorder runs, then watches the tracker. */
    private ActivityController<ExampleActivity> launchRecording() throws Exception {
        ActivityController<ExampleActivity> controller = launch();
        // Three seconds of run time let the recorder start, which the next line asserts.
        runFor(3000);
        assertTrue(ForeSee.isRecording());
        // The observer is added only after launch, so calls holds only the callbacks caused by the
        // test's own later steps.
        TrackingContext.Instance().addObserver(observer(calls));
        return controller;
    }

    private static boolean trackerLogged(String message) {
        // Matches whole messages exactly; lines appear under this tag only after
        // setDebugLogEnabled(true), as debugLoggingStartsTheTrackerLog shows.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FORESEE_SDK_TRACKER")) {
            if (item.msg.equals(message)) return true;
        }
        return false;
    }

    @Test
    public void replayDisabledUsesTheNoOpRecordingModule() {
        ForeSee.instance = null;
        // Replay is turned off by sessionReplayEnabled false, yet start still reports true; only
        // the recording module is replaced.
        assertTrue(ForeSee.start(app, ConfigurationLoader.getInstance().loadFromJSON("{'clientId':'c','sessionReplayEnabled':false}")));
        assertTrue(ForeSee.instance.getRecordingModule() instanceof NoOpRecordingModule);
    }

    @Test
    public void belowTheMinimumVersionTheNoOpFacadeIsInstalled() {
        // The activity is launched before SDK_INT is lowered, so it is created under the real
        // version.
        Activity activity = launch().get();
        int sdk = Build.VERSION.SDK_INT;
        // One below the minimum is the highest version that must be refused; the finally block
        // restores the real value so later tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Values.MINIMUM_SUPPORTED_ANDROID_VERSION - 1);
        try {
            ForeSee.instance = null;
            assertFalse(ForeSee.start(app));
            assertTrue(ForeSee.instance instanceof NoOpForeSeeFacade);
            // Every call on the no-op facade must return without throwing, showing a dialog or
            // starting the recorder, as the two asserts below check.
            ForeSee.activityResumed(activity);
            ForeSee.incrementSignificantEventCountWithKey("pay");
            ForeSee.addCPPValue("plan", "gold");
            ForeSee.checkIfEligibleForSurvey();
            ForeSee.showInviteForSurveyID("app_survey");
            ForeSee.resetState();
            assertNull(ShadowDialog.getLatestDialog());
            assertFalse(ForeSee.isRecording());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void aPauseOver2sEndsTheSessionAndTheNextStartBeginsACountedOne() throws Exception {
        // Enabled first so the launch and exit lines checked at the end are logged.
        ForeSee.setDebugLogEnabled(true);
        ActivityController<ExampleActivity> controller = launch();
        // A 1000 ms pause then resume must not end the session: the expected list has one
        // SESSION_ENDED, and it comes from leave.
        controller.pause();
        runFor(1000);
        controller.resume();
        runFor(2000);
        leave(controller);
        launch();
        idle();
        List<String> events = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Keeps only SDK session broadcasts and strips the 23-character prefix
            // "com.mitetia.sdk.events.", so "com.mitetia.sdk.events.SESSION_ENDED" becomes
            // "SESSION_ENDED".
            if (intent.getAction().startsWith("com.mitetia.sdk.events.")) events.add(intent.getAction().substring(23));
        }
        assertEquals(asList("SESSION_STARTED", "SESSION_ENDED", "SESSION_STARTED"), events);
        assertTrue(trackerLogged("Application exited after launch 1"));
        // The second launch() counts as launch 2, so the launch count survived the ended session.
        assertTrue(trackerLogged("Application launched, launch count 2"));
    }

    @Test
    public void checkingEligibilityBeforeStartFails() {
        ForeSee.instance = null;
        // The message is compared in full, so any change to its wording fails this test.
        RuntimeException e = assertThrows(RuntimeException.class, ForeSee::checkIfEligibleForSurvey);
        assertEquals("The ForeSee SDK has not been started. Please check the documentation for the correct way to initialize the SDK.", e.getMessage());
    }

    @Test
    public void theInvitationShowsOnceWhenLaunchAndPayAreReached() {
        ExampleActivity activity = launch().get();
        // Takes the random pooling draw out, so the result depends only on the launch and event
        // criteria.
        ForeSee.setSkipPoolingCheck(true);
        ForeSee.checkIfEligibleForSurvey();
        // Right after launch the criteria are not yet met, so no dialog appears.
        assertNull(ShadowDialog.getLatestDialog());
        // The example activity's button supplies the missing event; after it, the first check
        // invites and the second finds the invitation already shown, leaving one dialog.
        activity.button.performClick();
        ForeSee.checkIfEligibleForSurvey();
        ForeSee.checkIfEligibleForSurvey();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void acceptingSubmitsTheReplayAndOpensTheSurveyWithCppsAndRespondentId() throws Exception {
        launchRecording();
        // CPP values become query parameters of the survey URL; a removed key such as coupon must
        // not appear.
        ForeSee.addCPPValue("plan", "gold");
        ForeSee.addCPPValue("coupon", "x");
        ForeSee.removeCPPValue("coupon");
        // Set straight on the instance; it must come back as the respondentId parameter.
        ForeSee.instance.setRespondentId("respondent-1");
        // Shows the invitation by id without checking eligibility; accepting it opens the survey
        // page.
        ForeSee.showInviteForSurveyID("app_survey");
        click(DialogInterface.BUTTON_POSITIVE);
        WebView page = surveyPage();
        Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
        assertEquals("/app", url.getPath());
        assertEquals("example", url.getQueryParameter("app"));
        assertEquals("gold", url.getQueryParameter("plan"));
        assertNull(url.getQueryParameter("coupon"));
        assertEquals("respondent-1", url.getQueryParameter("respondentId"));
        // replay_id ties the survey to the recorded session group, and the session manager has
        // moved to PendingSubmission.
        assertEquals(RecordingContext.instance().getSessionGroupId(), url.getQueryParameter("replay_id"));
        assertTrue(RecordingContext.instance().getSessionManager().getState() instanceof PendingSubmission);

        // Starting to load the survey host's /complete URL is what yields onSurveyCompleted in the
        // list below; the dismiss then closes the dialog.
        shadowOf(page).getWebViewClient().onPageStarted(page, "https://survey.example.com/complete", null);
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertEquals(asList("onInvitePresented:app_survey", "onInviteAccepted:app_survey", "onSurveyCompleted:app_survey"), calls);
        // After a completed survey, recording is not left waiting for reactivation.
        assertFalse(ForeSee.instance.isRecordingPendingReactivation());
    }

    @Test
    public void decliningDeactivatesRecordingAndResetStateStartsAfresh() throws Exception {
        ActivityController<ExampleActivity> controller = launchRecording();
        // One pay event plus the launch meets app_survey's criteria here, so the check shows the
        // invitation that is then declined.
        ForeSee.incrementSignificantEventCountWithKey("pay");
        ForeSee.checkIfEligibleForSurvey();
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(asList("onInvitePresented:app_survey", "onInviteDeclined:app_survey"), calls);
        // Declining leaves recording pending reactivation until a reset.
        assertTrue(ForeSee.instance.isRecordingPendingReactivation());

        ForeSee.resetState();
        assertFalse(ForeSee.instance.isRecordingPendingReactivation());
        ForeSee.checkIfEligibleForSurvey(); // the counts start again from 0
        // Still only the first dialog: right after the reset, app_survey's criteria are no longer
        // met.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // Reset also clears the record that app_survey was already offered: a new pay event and a
        // counted launch bring the shown dialogs to 2.
        ForeSee.incrementSignificantEventCountWithKey("pay");
        leave(controller);
        launch(); // a launch counted: invited again
        ForeSee.checkIfEligibleForSurvey();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void showSurveyForAConfiguredIdAndClosingItAborts() throws Exception {
        launchRecording();
        // Ids with no configured survey show nothing and do not throw.
        ForeSee.showSurveyForSurveyID("unknown");
        ForeSee.showInviteForSurveyID("unknown");
        assertNull(ShadowDialog.getLatestDialog());
        // Opens the survey page directly, with no invitation step, so no invite callbacks appear.
        ForeSee.showSurveyForSurveyID("app_survey");
        Dialog survey = ShadowDialog.getLatestDialog();
        assertTrue(survey.isShowing());
        assertTrue(shadowOf(surveyPage()).getLastLoadedUrl().startsWith("https://survey.example.com/app?"));
        // Cancelling the survey dialog reports only onSurveyAborted and leaves recording pending
        // reactivation.
        survey.cancel();
        idle();
        assertEquals(asList("onSurveyAborted:app_survey"), calls);
        assertTrue(ForeSee.instance.isRecordingPendingReactivation());
    }

    @Test
    public void debugLoggingStartsTheTrackerLog() {
        // Without debug logging this event is counted but not logged; the second event's line
        // reads count 2, which proves the first was counted.
        ForeSee.incrementSignificantEventCountWithKey("pay");
        assertTrue(ShadowLog.getLogsForTag("FORESEE_SDK_TRACKER").isEmpty());
        ForeSee.setDebugLogEnabled(true);
        ForeSee.incrementSignificantEventCountWithKey("pay");
        assertTrue(trackerLogged("Significant event pay, count 2"));
    }
}
