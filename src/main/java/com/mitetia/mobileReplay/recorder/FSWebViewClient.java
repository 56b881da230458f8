/*
 * Drives web-content masking from WebView page events. A page start marks the view not ready in a
 * weakly held WebViewRegistry. A finished page gets one JavaScript string, built from the init
 * script plus registry settings and run through loadUrl. If the registry has been collected, only
 * the init script and the final getMaskedInputs call run.
 */
package com.mitetia.mobileReplay.recorder;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;
import java.util.Map;

class FSWebViewClient extends WebViewClient {

    private String initScript;
    private WeakReference<WebViewRegistry> weakRegistry;

    FSWebViewClient(String initScript, WebViewRegistry registry) {
        this.initScript = initScript;
        weakRegistry = new WeakReference<>(registry);
    }
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favIcon) {
        Log.d("FORESEE_MASKING", "onPageStarted: " + url);
        if (weakRegistry.get() != null) {
            Log.d("FORESEE_MASKING", "setting ready to false");
            weakRegistry.get().setWebViewReady(view, false);
        }
    }
    @Override
    public void onPageFinished(WebView view, String url) {
        Log.v("FORESEE_MASKING", String.format("Loaded: %s", url));
        // Starts from the init script so that its code comes before the calls appended after it.
        // With a registry, the order is init with the capture rate, then matching exclusion
        // selectors, then matching inclusion selectors.
        StringBuilder script = new StringBuilder(initScript);
        if (weakRegistry.get() != null) {
            Log.d("FORESEE_MASKING", "setting ready to false");
            WebViewRegistry registry = weakRegistry.get();
            script.append(String.format("_4c.init(%d);", registry.getWebMaskCaptureRate()));
            // An empty key applies the selector to every page
            Map<String, String> exclusions = registry.getExclusions();
            // A key matches when it is a substring of the loaded URL. For example, key "checkout"
            // matches ".../checkout/pay", and each match appends one call with that key's
            // selector.
            for (String matchUrl : exclusions.keySet()) {
                if (matchUrl.equals("") || url.contains(matchUrl)) {
                    String jsCall = String.format("_4c.addExclusionSelector(\"%s\");", exclusions.get(matchUrl));
                    script.append(jsCall);
                }
            }
            Map<String, String> inclusions = registry.getInclusions();
            for (String matchUrl : inclusions.keySet()) {
                if (matchUrl.equals("") || url.contains(matchUrl)) {
                    String jsCall = String.format("_4c.addInclusionSelector(\"%s\");", inclusions.get(matchUrl));
                    script.append(jsCall);
                }
            }
        }
        // Appended last, even without a registry; its callback forwards each result to
        // masking.setMaskRect.
        script.append("_4c.getMaskedInputs(function(arg){masking.setMaskRect(arg);},true);");
        Log.d("FORESEE_MASKING", String.format("Executing init script: %s", script));
        execJs(view, script.toString());
    }
    private void execJs(WebView webView, String script) {
        // The "javascript:" prefix makes loadUrl evaluate the script in the current page instead
        // of navigating.
        String formattedScript = String.format("javascript:%s", script);
        webView.loadUrl(formattedScript);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.d("FORESEE_MASKING", String.format("Error: %d, %s, %s", errorCode, description, failingUrl));
    }
}
