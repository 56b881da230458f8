package com.mitetia.mobileReplay;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mitetia.sdk.events.ReplayEventObserver;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * What the facade asks of session replay.
 */
public interface RecordingModule {

    void onActivityStarted(Activity activity);

    /**
     * An implementation may ignore this when it receives activity events another way.
     */
    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onFragmentViewCreated(View view);

    void onInterfaceActivity();

    /** Marks the current session group for submission once the app is left. */
    void submitSessionGroup();

    /**
     * Null when there is no session group, as with the no-op module.
     */
    String getSessionGroupId();

    /** Stops recording and deletes what was stored until {@link #reactivate()}. */
    void deactivateRecording();

    void reactivate();

    boolean isPendingReactivation();

    void disableRecording();

    void enableRecording();

    boolean isEnabled();

    boolean isRecording();

    void addObserver(ReplayEventObserver observer);

    void maskView(View view);

    void unmaskView(View view);

    /**
     * Views are held weakly; an entry's get() returns null once its view is collected.
     */
    List<WeakReference<View>> getMaskedViews();

    void setMaskingDebugEnabled(boolean maskingDebugEnabled);

    void logPageChange(String pageName);

    /**
     * Takes milliseconds; resetCaptureRate() undoes the change.
     */
    void setCaptureRate(int millis);

    void resetCaptureRate();

    void registerWebView(WebView webView);

    void registerWebView(WebView webView, WebViewClient client);

    void deregisterWebView(WebView webView);
}
