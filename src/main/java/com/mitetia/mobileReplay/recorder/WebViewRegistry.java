/*
 * Contract for tracking WebViews: registration with or without a WebViewClient, per-view ready,
 * valid and steady flags, the page scale and the latest MaskSet. It also exposes inclusion and
 * exclusion maps and a web mask capture rate.
 */
package com.mitetia.mobileReplay.recorder;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

public interface WebViewRegistry {
    public void registerWebView(WebView inputWebView);
    public void registerWebView(WebView inputView, WebViewClient client);
    public void deregisterWebView(WebView inputWebView);
    /**
     * WebViewMask treats a null result as having no web masks.
     */
    public MaskSet lastMaskSetForView(WebView inputWebView);
    public float getScaleForView(WebView inputWebView);
    public boolean isWebViewReady(WebView inputWebView);
    public void setWebViewReady(WebView inputWebView, boolean isReady);
    public void setWebViewValid(WebView inputWebView, boolean isValid);
    public Map<String,String> getInclusions();
    public Map<String,String> getExclusions();
    public int getWebMaskCaptureRate();
    public boolean isWebViewMaskingSteady(WebView inputWebView);
    public boolean isWebViewValid(WebView inputWebView);
    public boolean isWebViewRegistered(WebView inputWebView);
}
