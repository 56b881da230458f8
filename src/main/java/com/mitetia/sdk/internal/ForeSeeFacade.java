/*
 * Connects the host app's lifecycle to a tracking context, a recording module and a StateManager
 * that it creates. The app's activity calls go to the tracking context. The facade registers
 * itself as that context's observer, and its onActivity callbacks feed both the StateManager and
 * the recording module. The StateManager reports session start and end back here, and these become
 * applicationLaunched and applicationExited on the tracking context. Invite and survey outcomes
 * either attach the recording's session group id to the configuration or switch recording off.
 */
package com.mitetia.sdk.internal;

import android.app.Activity;
import android.app.Application;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mitetia.mobileReplay.RecordingModule;
import com.mitetia.sdk.events.ReplayEventObserver;
import com.mitetia.sdk.events.TriggerEventObserver;
import com.mitetia.sdk.session.SessionEventObserver;
import com.mitetia.sdk.stateTracking.StateManager;
import com.mitetia.sdk.tracker.TrackingContext;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Properties;

public class ForeSeeFacade implements TriggerEventObserver, SessionEventObserver {
    /**
     * Created and owned by this facade; it is the only source of sessionStarted and sessionEnded
     * callbacks here.
     */
    private StateManager stateManager;
    private RecordingModule recordingContext;
    private TrackingContext trackingContext;
    private Application application;
    /**
     * Cache for getVersion; stays null until version.properties has been read and holds an
     * sdkVersion key.
     */
    private String version;

    /**
     * Leaves every field null, so a subclass built this way must override each method that would
     * use them, as NoOpForeSeeFacade does.
     */
    protected ForeSeeFacade() {

    }

    /**
     * The StateManager must exist before this facade registers with it. It holds observers only
     * through weak references, so this facade must stay strongly reachable elsewhere to keep
     * getting session callbacks.
     */
    public ForeSeeFacade(Application app, TrackingContext tracker, RecordingModule recordingContext) {
        application = app;
        trackingContext = tracker;
        this.recordingContext = recordingContext;
        stateManager = new StateManager(app);
        stateManager.addSessionEventObserver(this);
        trackingContext.addObserver(this);
    }

    /**
     * Goes to the tracking context, not straight to the StateManager; the StateManager only hears
     * of activities through onActivityStarted and its siblings below.
     */
    public void activityStarted(Activity activity) {
        trackingContext.onActivityStarted(activity);
    }

    public void activityResumed(Activity activity) {
        trackingContext.onActivityResumed(activity);
    }

    public void activityPaused(Activity activity) {
        trackingContext.onActivityPaused(activity);
    }

    public void fragmentViewCreated(View v) {
        recordingContext.onFragmentViewCreated(v);
    }

    public TrackingContext getTracker() {
        return trackingContext;
    }

    public RecordingModule getRecordingModule() {
        return recordingContext;
    }

    @Override
    public void sessionStarted() {
        Log.d("FORESEE_SDK_COMMON", "session started");
        trackingContext.applicationLaunched();
    }

    @Override
    public void sessionEnded() {
        Log.d("FORESEE_SDK_COMMON", "session ended");
        trackingContext.applicationExited();
    }

    public void setRespondentId(String respondentId) {
        trackingContext.setRespondentId(respondentId);
    }

    /**
     * Loads lazily and caches only a successful read. A missing resource returns null and is
     * retried on the next call. An IOException returns "n/a" without caching it, so a later call
     * tries again.
     */
    public String getVersion() {
        if (version != null) return version;
        Properties props = new Properties();
        try {
            InputStream inputStream = getClass().getClassLoader().getResourceAsStream("version.properties");
            if (inputStream != null) {
                props.load(inputStream);
                inputStream.close();
                version = props.getProperty("sdkVersion");
            }
        } catch (IOException e) {
            return "n/a";
        }
        return version;
    }

    @Override
    public void onInvitePresented(String invitationId) {

    }

    @Override
    public void onInviteAccepted(String invitationId) {
        recordingContext.submitSessionGroup();
        String sessionGroupId = recordingContext.getSessionGroupId();
        trackingContext.getConfiguration().addCpp("replay_id", sessionGroupId);
    }

    @Override
    public void onInviteDeclined(String invitationId) {
        recordingContext.deactivateRecording();
    }

    @Override
    public void onSurveyCompleted(String invitationId) {

    }

    @Override
    public void onSurveyAborted(String invitationId) {
        recordingContext.deactivateRecording();
    }

    @Override
    public void onReactivated() {
        Log.d("FORESEE_SDK_LIB", "Reactivated");
        recordingContext.reactivate();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        stateManager.onActivityStarted(activity);
        recordingContext.onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        stateManager.onActivityResumed(activity);
        recordingContext.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        stateManager.onActivityPaused(activity);
        recordingContext.onActivityPaused(activity);
    }

    public List<WeakReference<View>> getMaskedViews() {
        return recordingContext.getMaskedViews();
    }

    public void unmaskView(View v) {
        recordingContext.unmaskView(v);
    }

    public void maskView(View v) {
        recordingContext.maskView(v);
    }

    /**
     * Can only switch logging on; passing false does nothing, and logging already enabled is not
     * turned off.
     */
    public void setDebugLogEnabled(boolean debugLoggingEnabled) {
        if (trackingContext != null && debugLoggingEnabled)
            trackingContext.initLogging(application);
    }

    /**
     * Guarded because the field is null when the object was built with the protected constructor.
     */
    public void setMaskingDebugEnabled(boolean maskingDebugEnabled) {
        if (recordingContext != null) {
            recordingContext.setMaskingDebugEnabled(maskingDebugEnabled);
        }
    }

    public void logPageChange(String pageName) {
        recordingContext.logPageChange(pageName);
    }

    public void addCPPValue(String key, String value) {
        trackingContext.getConfiguration().addCpp(key, value);
    }

    public void removeCPPValue(String key) {
        trackingContext.getConfiguration().removeCpp(key);
    }

    /**
     * The value passed in is in milliseconds; resetCaptureRate hands the rate back to the
     * recording module's own reset.
     */
    public void setCaptureRate(int millis) {
        recordingContext.setCaptureRate(millis);
    }

    public void resetCaptureRate() {
        recordingContext.resetCaptureRate();
    }

    public boolean isRecordingEnabled() {
        return recordingContext.isEnabled();
    }

    public void reactivate() {
        recordingContext.reactivate();
    }

    public void disableRecording() {
        recordingContext.disableRecording();
    }

    public void enableRecording() {
        recordingContext.enableRecording();
    }

    public void addReplayObserver(ReplayEventObserver observer) {
        recordingContext.addObserver(observer);
    }

    public boolean isRecordingPendingReactivation() {
        return recordingContext.isPendingReactivation();
    }

    public boolean isRecording() {
        return recordingContext.isRecording();
    }

    public void registerWebView(WebView webView) {
        recordingContext.registerWebView(webView);
    }

    public void deregisterWebView(WebView webView) {
        recordingContext.deregisterWebView(webView);
    }

    public void registerWebView(WebView webView, WebViewClient client) {
        recordingContext.registerWebView(webView, client);
    }

    public void registerInterfaceActivity() {
        recordingContext.onInterfaceActivity();
    }
}
