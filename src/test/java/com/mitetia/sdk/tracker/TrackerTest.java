/*
 * Tests TrackingContext's eligibility rules directly, with surveys given as JSON configuration.
 * The start helper starts or restarts the tracker on the host app, adds the observer that fills
 * calls, and resumes the activity built before each test. Each test then drives launches,
 * significant events and checkState, and asserts on the callbacks in order and on the dialogs
 * shown. One test checks that counts and the once-per-survey record survive a restart and are
 * cleared only by resetAll.
 */
package com.mitetia.sdk.tracker;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.mitetia.sdk.HostAppTestCase;
import com.mitetia.sdk.configuration.ConfigurationLoader;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The eligibility rules of the tracker: each criterion, the pooling draw, one invitation per survey. */
public class TrackerTest extends HostAppTestCase {

    /**
     * Survey s needs two launches and one pay event.
     */
    private static final String SURVEY = "[{'id':'s','url':'https://survey.example.com/s','launchCount':2,'significantEvents':{'pay':1}}]";

    private final List<String> calls = new ArrayList<String>();
    private Activity activity;

    @Before
    public void showAnActivity() {
        // A plain set-up Activity is passed to onActivityResumed on every start.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Starts (or restarts) a tracker on the host app with the given surveys. */
    private TrackingContext start(String surveys) {
        // Wraps the survey array into a configuration object; the tracker must report a successful
        // start.
        assertTrue(TrackingContext.start(app, ConfigurationLoader.getInstance().loadFromJSON("{'surveys':" + surveys + "}")));
        TrackingContext tracker = TrackingContext.Instance();
        tracker.addObserver(observer(calls));
        tracker.onActivityResumed(activity);
        return tracker;
    }

    @Test
    public void eachCriterionMustBeReached() {
        TrackingContext t = start("[{'id':'launches','url':'https://survey.example.com/l','launchCount':2},"
                + "{'id':'events','url':'https://survey.example.com/e','significantEvents':{'pay':1,'share':2}}]");
        // Trace: after one launch, pay 1 and share 1, neither survey qualifies (launches needs 2
        // launches, events needs share 2), so calls stays empty.
        t.applicationLaunched();
        t.incrementSignificantEventsCountWithKey("pay");
        t.incrementSignificantEventsCountWithKey("share");
        t.checkState();
        assertTrue(calls.isEmpty());
        // The second launch lets the launches survey qualify at this check; the second share then
        // lets events qualify, and the callback order follows.
        t.applicationLaunched();
        t.checkState();
        t.incrementSignificantEventsCountWithKey("share");
        t.checkState();
        assertEquals(asList("onInvitePresented:launches", "onInvitePresented:events"), calls);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aFailedPoolingDrawInvitesNobodyUnlessPoolingIsSkipped() {
        // With a pooling percentage of 0, the draw fails at every check.
        TrackingContext t = start("[{'id':'s','url':'https://survey.example.com/s','poolingPercentage':0}]");
        t.checkState();
        assertTrue(calls.isEmpty());
        // The skip flag is set on the live configuration, so the next check invites without
        // starting again.
        t.getConfiguration().setSkipPooling(true);
        t.checkState();
        assertEquals(asList("onInvitePresented:s"), calls);
    }

    @Test
    public void countsAndInvitationsOutliveARestartUntilReset() {
        TrackingContext t = start(SURVEY);
        // Trace: launch 1 and pay 1, then a restart; launch 2 after it meets the criteria, so
        // counts survived the restart.
        t.applicationLaunched();
        t.incrementSignificantEventsCountWithKey("pay");
        t = start(SURVEY);
        t.applicationLaunched();
        t.checkState();
        t = start(SURVEY);
        // After another restart the check invites nobody, since s was already presented.
        t.checkState();
        // The reset and the check after it add only onReactivated; counts start from zero, so two
        // launches and a pay event are needed before s is invited again.
        t.resetAll();
        t.checkState();
        t.applicationLaunched();
        t.applicationLaunched();
        t.incrementSignificantEventsCountWithKey("pay");
        t.checkState();
        assertEquals(asList("onInvitePresented:s", "onReactivated", "onInvitePresented:s"), calls);
    }
}
