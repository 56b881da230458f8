/*
 * An inert facade. It is built through the protected no-argument constructor, so no StateManager,
 * tracker or recording module is created and nothing is registered for lifecycle or session
 * events. Each method is overridden to do nothing or to return false or null. The exceptions are
 * getTracker, which returns a NoOpTrackingContext, and getVersion, which still reads the packaged
 * version.
 */
package com.mitetia.sdk.internal;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mitetia.mobileReplay.RecordingModule;
import com.mitetia.sdk.events.ReplayEventObserver;
import com.mitetia.sdk.tracker.NoOpTrackingContext;
import com.mitetia.sdk.tracker.TrackingContext;

import java.lang.ref.WeakReference;
import java.util.List;

public class NoOpForeSeeFacade extends ForeSeeFacade {
    /**
     * Shadows the superclass's private field, which stays null. This initializer runs after the
     * superclass constructor has finished.
     */
    TrackingContext trackingContext = new NoOpTrackingContext();

    public void activityStarted(Activity activity) {
    }

    public void activityResumed(Activity activity) {
    }

    public void activityPaused(Activity activity) {
    }

    public void fragmentViewCreated(View v) {
    }

    public TrackingContext getTracker() {
        return trackingContext;
    }

    public RecordingModule getRecordingModule() {
        // Callers must handle null here, since no recording module exists.
        return null;
    }

    @Override
    public void sessionStarted() {
    }

    @Override
    public void sessionEnded() {
    }

    public void setRespondentId(String respondentId) {
    }

    public String getVersion() {
        // Still reads version.properties, because the superclass logic touches only its own
        // version cache.
        return super.getVersion();
    }

    @Override
    public void onInvitePresented(String invitationId) {
    }

    @Override
    public void onInviteAccepted(String invitationId) {
    }

    @Override
    public void onInviteDeclined(String invitationId) {
    }

    @Override
    public void onSurveyCompleted(String invitationId) {
    }

    @Override
    public void onSurveyAborted(String invitationId) {
    }

    @Override
    public void onReactivated() {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    public List<WeakReference<View>> getMaskedViews() {
        // Returns null rather than an empty list.
        return null;
    }

    public void unmaskView(View v) {
    }

    public void maskView(View v) {
    }

    public void setDebugLogEnabled(boolean debugLoggingEnabled) {
    }

    public void setMaskingDebugEnabled(boolean maskingDebugEnabled) {
    }

    public void logPageChange(String pageName) {
    }

    public void addCPPValue(String key, String value) {
    }

    public void removeCPPValue(String key) {
    }

    public void setCaptureRate(int millis) {
    }

    public void resetCaptureRate() {
    }

    public boolean isRecordingEnabled() {
        return false;
    }

    public void reactivate() {
    }

    public void disableRecording() {
    }

    public void enableRecording() {
    }

    public void addReplayObserver(ReplayEventObserver observer) {
    }

    public boolean isRecordingPendingReactivation() {
        return false;
    }

    public boolean isRecording() {
        return false;
    }

    public void registerWebView(WebView webView) {
    }

    public void deregisterWebView(WebView webView) {
    }

    public void registerWebView(WebView webView, WebViewClient client) {
    }

    public void registerInterfaceActivity() {
    }
}
