/*
 * Stores the launch count, per-key significant event counts, per-survey invited flags and the
 * respondent id in a private preferences file, and decides from them which survey to offer. The
 * app calls applicationLaunched and incrementSignificantEventsCountWithKey to build the counts,
 * and the activity callbacks to set the current activity. checkState compares the counts with each
 * SurveyConfig and calls triggerInvitation, whose accept button leads on to triggerSurvey. Each
 * step notifies the registered observers synchronously, and resetAll clears everything except the
 * respondent id so surveys can be offered again.
 */
package com.mitetia.sdk.tracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mitetia.sdk.configuration.Configuration;
import com.mitetia.sdk.configuration.SurveyConfig;
import com.mitetia.sdk.events.TriggerEventObserver;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The survey tracker: counts launches and significant events, invites to a configured survey once
 * its criteria are met, shows the survey and tells the observers what happened. Counts and
 * invitations are kept in SharedPreferences, so they outlive a restart.
 */
public class TrackingContext {
    private static final String TAG = "FORESEE_SDK_TRACKER";
    private static final String PREFS_NAME = "mitetia_tracker";
    private static final String LAUNCH_COUNT = "launchCount";
    /**
     * An event count is keyed by this prefix plus the app's key, so the key purchase is stored as
     * event_purchase.
     */
    private static final String EVENT_PREFIX = "event_";
    /**
     * An invited flag is keyed by this prefix plus the survey id; once it is set, checkState skips
     * that survey until resetAll clears it.
     */
    private static final String INVITED_PREFIX = "invited_";
    private static final String RESPONDENT_ID = "respondentId";

    /**
     * Instance() returns null until start has been called.
     */
    private static TrackingContext instance;

    private Configuration configuration;
    private SharedPreferences preferences;
    /**
     * Copy-on-write, so an observer can be added while a notification loop is running.
     */
    private List<TriggerEventObserver> observers = new CopyOnWriteArrayList<TriggerEventObserver>();
    /**
     * Held weakly so a finished activity can be collected. It starts empty, so invitations and
     * surveys are refused until the first activity callback.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);
    private String respondentId;
    private boolean debugLogging;
    /**
     * Source of the pooling draw in checkState.
     */
    private Random random = new Random();

    protected TrackingContext() {
    }

    /**
     * The respondent id is loaded, or created as a random UUID and stored at once, before any
     * survey URL can be built.
     */
    protected TrackingContext(Application application, Configuration configuration) {
        this.configuration = configuration;
        preferences = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        respondentId = preferences.getString(RESPONDENT_ID, null);
        if (respondentId == null) {
            setRespondentId(UUID.randomUUID().toString());
        }
        // Debug logging is switched on only here or by a direct initLogging call; otherwise log
        // discards its output.
        if (configuration.isDebugLoggingEnabled()) {
            initLogging(application);
        }
    }

    /**
     * Builds the tracker for this application; a later call replaces it.
     */
    public static boolean start(Application application, Configuration configuration) {
        instance = new TrackingContext(application, configuration);
        return true;
    }

    public static TrackingContext Instance() {
        return instance;
    }

    public void addObserver(TriggerEventObserver observer) {
        observers.add(observer);
    }

    public void onActivityStarted(Activity activity) {
        currentActivity = new WeakReference<Activity>(activity);
        for (TriggerEventObserver observer : observers) {
            observer.onActivityStarted(activity);
        }
    }

    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<Activity>(activity);
        for (TriggerEventObserver observer : observers) {
            observer.onActivityResumed(activity);
        }
    }

    /**
     * Every activity callback, pause included, records that activity as current before telling the
     * observers.
     */
    public void onActivityPaused(Activity activity) {
        currentActivity = new WeakReference<Activity>(activity);
        for (TriggerEventObserver observer : observers) {
            observer.onActivityPaused(activity);
        }
    }

    public void applicationLaunched() {
        // apply writes to disk later, but the in-memory preferences already hold the new value, so
        // the log reads it back: a stored 2 becomes 3.
        preferences.edit().putInt(LAUNCH_COUNT, getLaunchCount() + 1).apply();
        log("Application launched, launch count %d", getLaunchCount());
    }

    public void applicationExited() {
        log("Application exited after launch %d", getLaunchCount());
    }

    public void incrementSignificantEventsCountWithKey(String key) {
        // A key never seen before reads as 0, so the first call stores 1.
        int count = preferences.getInt(EVENT_PREFIX + key, 0) + 1;
        preferences.edit().putInt(EVENT_PREFIX + key, count).apply();
        log("Significant event %s, count %d", key, count);
    }

    private int getLaunchCount() {
        return preferences.getInt(LAUNCH_COUNT, 0);
    }

    /**
     * Invites to the first configured survey not yet invited to whose criteria are met and whose
     * pooling draw passes (no draw when pooling is skipped).
     */
    public void checkState() {
        for (SurveyConfig survey : configuration.getSurveys()) {
            if (preferences.getBoolean(INVITED_PREFIX + survey.getId(), false) || !criteriaMet(survey)) {
                continue;
            }
            // nextInt(100) gives 0 to 99, so a poolingPercentage of 30 passes on 0 to 29, a
            // 30-in-100 chance. The default of 100 always passes, and 0 never does.
            if (configuration.shouldSkipPooling() || random.nextInt(100) < survey.getPoolingPercentage()) {
                triggerInvitation(survey.getId());
                return;
            }
            // A survey that fails the draw is not marked invited, so the next checkState draws for
            // it again, and later surveys in the list still get their chance in this call.
            log("Survey %s not pooled", survey.getId());
        }
    }

    private boolean criteriaMet(SurveyConfig survey) {
        // A launchCount of 3 is not met until applicationLaunched has been called three times; the
        // default of 0 always passes.
        if (getLaunchCount() < survey.getLaunchCount()) {
            return false;
        }
        // Each configured event must reach its count: with purchase set to 2, a stored count of 1
        // fails. An empty map adds no condition.
        for (Map.Entry<String, Integer> event : survey.getSignificantEvents().entrySet()) {
            if (preferences.getInt(EVENT_PREFIX + event.getKey(), 0) < event.getValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows the invitation on the current activity and remembers that it was shown. Accepting
     * tells the observers first, so what they add to the CPPs reaches the survey URL.
     */
    public void triggerInvitation(final String surveyId) {
        Activity activity = currentActivity.get();
        // If the activity or the survey config is missing, a warning is logged and nothing is
        // marked invited, so checkState may try again later.
        if (activity == null || configuration.getSurvey(surveyId) == null) {
            Log.w(TAG, String.format("Cannot invite to survey %s: no activity or no such survey", surveyId));
            return;
        }
        // Not cancelable, so the user must choose a button and back does not dismiss the dialog.
        new AlertDialog.Builder(activity)
                .setTitle("We'd welcome your feedback")
                .setMessage("Would you take a short survey about this app?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        log("Invitation to %s accepted", surveyId);
                        for (TriggerEventObserver observer : observers) {
                            observer.onInviteAccepted(surveyId);
                        }
                        triggerSurvey(surveyId);
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        log("Invitation to %s declined", surveyId);
                        for (TriggerEventObserver observer : observers) {
                            observer.onInviteDeclined(surveyId);
                        }
                    }
                })
                .show();
        // The survey is marked invited as soon as the dialog is shown, not when it is answered, so
        // checkState never offers it again, whatever the answer.
        preferences.edit().putBoolean(INVITED_PREFIX + surveyId, true).apply();
        log("Invitation to %s presented", surveyId);
        // onInvitePresented runs right after show and before either button can run, because the
        // click listeners fire later on the main thread.
        for (TriggerEventObserver observer : observers) {
            observer.onInvitePresented(surveyId);
        }
    }

    /**
     * Shows the survey page in a dialog on the current activity, with the CPPs and the respondent
     * id as query parameters. Reaching the survey's completion URL finishes it; closing the dialog
     * before that aborts it.
     */
    public void triggerSurvey(final String surveyId) {
        Activity activity = currentActivity.get();
        final SurveyConfig survey = configuration.getSurvey(surveyId);
        if (activity == null || survey == null) {
            Log.w(TAG, String.format("Cannot show survey %s: no activity or no such survey", surveyId));
            return;
        }
        // Parameters are appended to any already present in the configured URL. The CPP order
        // follows HashMap iteration, and the respondent id always comes last.
        Uri.Builder url = Uri.parse(survey.getUrl()).buildUpon();
        for (Map.Entry<String, String> cpp : configuration.getCpps().entrySet()) {
            url.appendQueryParameter(cpp.getKey(), cpp.getValue());
        }
        url.appendQueryParameter("respondentId", respondentId);

        // A one-element array lets the anonymous WebViewClient and the dismiss listener share and
        // update the flag.
        final boolean[] completed = {false};
        final Dialog dialog = new Dialog(activity);
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
                // Matching is by substring at every page start, so a completeUrl of /thanks
                // matches any URL containing it. The flag makes completion fire once, even if the
                // page reloads. With a null completeUrl, completion never fires and every close
                // counts as an abort.
                if (!completed[0] && survey.getCompleteUrl() != null && pageUrl.contains(survey.getCompleteUrl())) {
                    completed[0] = true;
                    log("Survey %s completed", surveyId);
                    for (TriggerEventObserver observer : observers) {
                        observer.onSurveyCompleted(surveyId);
                    }
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Closing the dialog after completion reports nothing more.
                if (!completed[0]) {
                    log("Survey %s aborted", surveyId);
                    for (TriggerEventObserver observer : observers) {
                        observer.onSurveyAborted(surveyId);
                    }
                }
            }
        });
        dialog.setContentView(webView);
        dialog.show();
        // The window is sized to fill the screen once the dialog is showing.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.loadUrl(url.build().toString());
        log("Survey %s shown: %s", surveyId, url.build());
    }

    /**
     * Clears the counts and invitations (the respondent id stays), then tells the observers a new
     * survey cycle begins.
     */
    public void resetAll() {
        // An editor applies clear before its puts, whatever order they are called in, so the
        // respondent id survives the reset.
        preferences.edit().clear().putString(RESPONDENT_ID, respondentId).apply();
        log("Tracker state reset");
        for (TriggerEventObserver observer : observers) {
            observer.onReactivated();
        }
    }

    /**
     * Replaces the id used in later survey URLs and stores it so it outlives a restart.
     */
    public void setRespondentId(String respondentId) {
        this.respondentId = respondentId;
        preferences.edit().putString(RESPONDENT_ID, respondentId).apply();
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void initLogging(Application application) {
        debugLogging = true;
        Log.d(TAG, String.format("Debug logging on for %s", application.getPackageName()));
    }

    /**
     * The message is formatted only when debug logging is on.
     */
    private void log(String format, Object... args) {
        if (debugLogging) {
            Log.d(TAG, String.format(format, args));
        }
    }
}
