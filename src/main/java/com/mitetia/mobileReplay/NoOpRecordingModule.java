/*
 * Answers every recording call by doing nothing, for when session replay is off, so the facade can
 * call it without checking whether replay exists. No state is kept. Each query gives a fixed
 * answer: no session group id, not pending reactivation, not enabled, not recording, and no masked
 * views.
 */
package com.mitetia.mobileReplay;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mitetia.sdk.events.ReplayEventObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Used when session replay is off: records nothing, reports not recording.
 */
public class NoOpRecordingModule implements RecordingModule {

    public void onActivityStarted(Activity activity) {}

    public void onActivityResumed(Activity activity) {}

    public void onActivityPaused(Activity activity) {}

    public void onFragmentViewCreated(View view) {}

    public void onInterfaceActivity() {}

    public void submitSessionGroup() {}

    /**
     * Null stands for "no session group", so callers must allow for it.
     */
    public String getSessionGroupId() {
        return null;
    }

    public void deactivateRecording() {}

    public void reactivate() {}

    /**
     * Always false, since deactivateRecording keeps nothing to reactivate.
     */
    public boolean isPendingReactivation() {
        return false;
    }

    public void disableRecording() {}

    public void enableRecording() {}

    /**
     * Stays false even after enableRecording, because that call stores nothing.
     */
    public boolean isEnabled() {
        return false;
    }

    public boolean isRecording() {
        return false;
    }

    public void addObserver(ReplayEventObserver observer) {}

    public void maskView(View view) {}

    public void unmaskView(View view) {}

    public List<WeakReference<View>> getMaskedViews() {
        // A new empty list on each call, so a caller that adds to it changes nothing here or in
        // later results.
        return new ArrayList<WeakReference<View>>();
    }

    public void setMaskingDebugEnabled(boolean maskingDebugEnabled) {}

    public void logPageChange(String pageName) {}

    public void setCaptureRate(int millis) {}

    public void resetCaptureRate() {}

    public void registerWebView(WebView webView) {}

    public void registerWebView(WebView webView, WebViewClient client) {}

    public void deregisterWebView(WebView webView) {}
}
