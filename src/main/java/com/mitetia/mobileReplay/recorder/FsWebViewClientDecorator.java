/*
 * For page start, page finish and the older onReceivedError, the base FSWebViewClient handles the
 * callback first with its init script and registry, and then the app's client does. Every other
 * callback goes only to the app's client, and any return value is passed back unchanged. The base
 * therefore sees nothing of requests, key events, SSL or authentication.
 */
package com.mitetia.mobileReplay.recorder;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * An FSWebViewClient that passes every callback on to the app's own client, so registering a
 * WebView with a client keeps the app's behaviour. Callbacks whose default would act on its own
 * (cancel, block, call the older form) go to the app's client only.
 */
class FsWebViewClientDecorator extends FSWebViewClient {

    /**
     * The app's client is called by every override, so it must not be null.
     */
    private final WebViewClient client;

    FsWebViewClientDecorator(String initScript, WebViewRegistry registry, WebViewClient client) {
        super(initScript, registry);
        this.client = client;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favIcon) {
        // The base runs first and the app's client second, for this callback and the next two.
        super.onPageStarted(view, url, favIcon);
        client.onPageStarted(view, url, favIcon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        client.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        client.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // This overload is not passed to super, so the base sees errors only through the older
        // overload. If the app's client keeps WebViewClient's default here, that default calls the
        // older overload on the app's client, not on this decorator.
        client.onReceivedError(view, request, error);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The result decides whether WebView loads the URL itself, and the app's answer is used
        // unchanged. The same holds for the request-based overload.
        return client.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return client.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // WebView calls this off the UI thread. A null result lets WebView load the resource
        // normally.
        return client.shouldInterceptRequest(view, url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return client.shouldInterceptRequest(view, request);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        client.onLoadResource(view, url);
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        client.onPageCommitVisible(view, url);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        client.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Whether to proceed or cancel is left entirely to the app's client. WebViewClient's own
        // default cancels the load.
        client.onReceivedSslError(view, handler, error);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // WebViewClient's default cancels the authentication request, so the app's client decides
        // here.
        client.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        client.onReceivedClientCertRequest(view, request);
    }

    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        client.onReceivedLoginRequest(view, realm, account, args);
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        // WebViewClient's default sends the dontResend message, so the choice stays with the app's
        // client.
        client.onFormResubmission(view, dontResend, resend);
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        client.doUpdateVisitedHistory(view, url, isReload);
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        client.onScaleChanged(view, oldScale, newScale);
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        // Returning true tells WebView that the app handles the key, so WebView does not handle
        // it.
        return client.shouldOverrideKeyEvent(view, event);
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        client.onUnhandledKeyEvent(view, event);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // A false result, which is WebViewClient's default, ends the app process after a renderer
        // crash. Here the app's client makes that decision.
        return client.onRenderProcessGone(view, detail);
    }

    @Override
    public void onSafeBrowsingHit(WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback) {
        // The app's client answers through the given SafeBrowsingResponse, for example by showing
        // an interstitial or proceeding.
        client.onSafeBrowsingHit(view, request, threatType, callback);
    }
}
