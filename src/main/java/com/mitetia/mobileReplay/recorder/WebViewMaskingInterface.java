package com.mitetia.mobileReplay.recorder;

import android.graphics.Rect;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.mitetia.mobileReplay.session.WebViewEventSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The object the page reaches as "masking": the injected script reports the rectangles of the
 * fields to mask, as a JSON array of {left, top, right, bottom} in page coordinates. A report
 * also tells the listeners that the page's script is running (ready).
 */
public class WebViewMaskingInterface implements WebViewEventSource {

    /** Weak, so the registry's weakly keyed map can still drop the WebView. */
    private final WeakReference<WebView> webView;
    /**
     * Copy-on-write, because setMaskRect runs on the page's bridge thread while listeners are
     * added or removed elsewhere. Each report iterates over a snapshot.
     */
    private final List<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();

    public WebViewMaskingInterface(WebView webView) {
        this.webView = new WeakReference<WebView>(webView);
    }

    /**
     * Called from the page (not on the UI thread).
     */
    @JavascriptInterface
    public void setMaskRect(String json) {
        // The WebView may already have been collected. Then the report is dropped and no listener
        // hears of it.
        WebView view = webView.get();
        if (view == null) {
            return;
        }
        Rect[] rects;
        try {
            JSONArray array = new JSONArray(json);
            rects = new Rect[array.length()];
            for (int i = 0; i < array.length(); i++) {
                JSONObject r = array.getJSONObject(i);
                // A missing key or non-integer value aborts the whole report, so listeners never
                // get a partial set. An empty array "[]" still reaches them, with zero rects.
                rects[i] = new Rect(r.getInt("left"), r.getInt("top"), r.getInt("right"), r.getInt("bottom"));
            }
        } catch (JSONException e) {
            Log.w("FORESEE_MASKING", "Bad mask rects: " + json, e);
            return;
        }
        for (EventListener l : listeners) {
            l.onMaskRectsUpdated(rects, view);
            // Ready is signalled on every report, not just the first, so listeners must tolerate
            // repeats.
            l.onWebviewReady(view);
        }
    }

    @Override
    public void addEventListener(EventListener l) {
        listeners.add(l);
    }

    @Override
    public void removeEventListener(EventListener l) {
        listeners.remove(l);
    }
}
