/*
 * Keeps per-WebView masking state for session replay. Registering a WebView turns on JavaScript,
 * installs a client that carries the masking script read from the classpath, and exposes a
 * JavaScript interface. That interface calls back into onMaskRectsUpdated and onWebviewReady,
 * which update the view's WebViewData entry. The query methods read that state back (ready, valid,
 * steady, scale, latest mask set), and each returns a neutral default for a view that is not
 * registered. Entries live in a weak, synchronized map, so a collected WebView drops out without
 * being deregistered.
 */
package com.mitetia.mobileReplay.recorder;

import android.graphics.Rect;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mitetia.mobileReplay.session.WebViewEventSource;
import com.mitetia.sdk.configuration.WebViewMaskingConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class WebViewRegistryImpl implements WebViewRegistry, WebViewEventSource.EventListener {
    /**
     * Returned unchanged by getWebMaskCaptureRate, and nothing else in this class reads it.
     */
    public static final int MASK_CAPTURE_INTERVAL = 50; //Change this to adjust rate at which masks are captured (in milliseconds)

	/**
	 * Synchronized, since callbacks from the JavaScript interface arrive off the UI thread and
	 * every WeakHashMap read may also drop collected entries.
	 */
	private Map<WebView,WebViewData> webViewDataMap = Collections.synchronizedMap(new WeakHashMap<WebView,WebViewData>());
	/**
	 * Cached masking script. It is null until loadInitScript succeeds and an empty string when the
	 * resource is absent; a subclass that presets it makes loadInitScript return that value.
	 */
	protected String initJs;
    /**
     * May be null, in which case getInclusions and getExclusions each return a fresh empty map.
     */
    private WebViewMaskingConfig webViewMaskingConfig;

    public WebViewRegistryImpl() {
        this(null);// no masking configuration
    }

    public WebViewRegistryImpl(WebViewMaskingConfig webViewMaskingConfig) {
        this.webViewMaskingConfig = webViewMaskingConfig;
    }
	@Override
	public void registerWebView(WebView webView) {
        registerWebView(webView, null);
	}

	@Override
    public void registerWebView(WebView webView, WebViewClient client) {
		// The injected script and the "masking" interface need JavaScript, so it is switched on
		// whatever the caller's settings were.
		webView.getSettings().setJavaScriptEnabled(true);

        // A caller's own client is wrapped rather than replaced, and without one a plain client is
        // installed; both get the cached script and this registry.
        if(client!=null){
            webView.setWebViewClient(new FsWebViewClientDecorator(loadInitScript(), this, client));
        }else{
		    webView.setWebViewClient(new FSWebViewClient(loadInitScript(), this));
        }
		WebViewMaskingInterface javaScriptInterface = new WebViewMaskingInterface(webView);
		
		// Registering resets state. A new WebViewData starts not ready, not valid, not steady and
		// with no mask set, and it replaces any earlier entry for the same view.
		WebViewData wvd = new WebViewData();
		wvd.setJavascriptInterface(javaScriptInterface);
		// Scale is captured once here and is not refreshed afterwards.
		wvd.setScale(webView.getScale());
		
		// The entry goes into the map before the listener is added and the interface is exposed,
		// so callbacks arriving from the page find it.
		webViewDataMap.put(webView, wvd);
		javaScriptInterface.addEventListener(this);
		// Page script reaches the interface under the name "masking".
		webView.addJavascriptInterface(javaScriptInterface, "masking");
		
	}
	
	@Override
	public void deregisterWebView(WebView webView) {
		// Only a registered view gets the stop script, so deregistering an unknown view, or the
		// same view twice, does nothing.
		if(webViewDataMap.containsKey(webView)) {
			webViewDataMap.remove(webView);
			webView.loadUrl("javascript:_4c.stopWatching();");
		}
	}

	@Override
	public MaskSet lastMaskSetForView(WebView webView) {
		WebViewData webViewData = webViewDataMap.get(webView);
		if(webViewData != null) {
			return webViewData.getMaskSet();
		}
		
		// An unregistered view yields an empty set stamped with the current time rather than null.
		return new MaskSet(new Rect[0], new Rect[0], new Date().getTime());
	}

	@Override
	public boolean isWebViewReady(WebView webView) {
		WebViewData webViewData = webViewDataMap.get(webView);
		if(webViewData != null) {
			Log.v("FORESEE_MASKING", "isWebViewReady: " + webViewData.isReady());
			return webViewData.isReady();
		}
		
		Log.d("FORESEE_MASKING", "WebViewReady null");
		return false;
	}
	
	@Override
	public void setWebViewReady(WebView webView, boolean ready) {
		WebViewData webViewData = webViewDataMap.get(webView);
		if(webViewData != null) {
			webViewData.setReady(ready);
		}
	}
	
	/**
	 * This is the only path in this class that can set valid to true; mask updates only ever clear
	 * it.
	 */
	public void setWebViewValid(WebView webView, boolean valid) {
		WebViewData webViewData = webViewDataMap.get(webView);
		if(webViewData != null) {
			webViewData.setValid(valid);
		}
	}

    @Override
    public Map<String, String> getInclusions() {

        // The config's map is returned as is; a new empty map is made only when no config was
        // given.
        if(webViewMaskingConfig!=null)
            return webViewMaskingConfig.getMasked();
        else
            return new HashMap<String, String>();
    }

    @Override
    public Map<String, String> getExclusions() {
        if(webViewMaskingConfig!=null)
            return webViewMaskingConfig.getUnmasked();
        else
            return new HashMap<String, String>();
    }

    @Override
    public int getWebMaskCaptureRate() {
        return MASK_CAPTURE_INTERVAL;
    }


    @Override
	public boolean isWebViewMaskingSteady(WebView webView) {
		WebViewData webViewData = webViewDataMap.get(webView);
		if(webViewData != null) {
			return webViewData.areMasksSteady();
		}
		return false;
	}
	
	@Override
	public boolean isWebViewValid(WebView webView) {
		WebViewData webViewData = webViewDataMap.get(webView);
		if(webViewData != null) {
			return webViewData.isValid();
		}
		return false;
	}

	@Override
	public boolean isWebViewRegistered(WebView webView) {
		WebViewData webViewData = webViewDataMap.get(webView);
		if(webViewData != null) {
			return true;
		}
		return false;
	}
	
	@Override
	public float getScaleForView(WebView webView) {
		WebViewData webViewData = webViewDataMap.get(webView);
		if(webViewData != null) {
			return webViewData.getScale();
		}
		
		// An unregistered view reports a neutral scale of 1.
		return 1.0f;
	}
	/**
	 * Each update replaces the stored set, and steadiness compares it with the previous one. For
	 * example, sets A, A, B give steady false, true, false, and valid is cleared on the first and
	 * third updates, since a first set has nothing to match. Updates from an unregistered sender
	 * are ignored.
	 */
	@Override
	public void onMaskRectsUpdated(Rect[] maskRects, WebView sender) {
		Log.v("FORESEE_MASKING", String.format("Received masks at: %d on %s", new Date().getTime(), Thread.currentThread().getName()));
		WebViewData wvd = webViewDataMap.get(sender);

		if(wvd != null) {
			MaskSet lastMaskSet = wvd.getMaskSet();
			MaskSet newMaskSet = new MaskSet(new Rect[0], maskRects, new Date().getTime());
			
			// Masks are steady when they match the previous set
			if(lastMaskSet != null && lastMaskSet.sameAs(newMaskSet)) {
				wvd.setMasksSteady(true);
			} else {
				Log.v("FORESEE_MASKING", "webview masking changed");
				wvd.setMasksSteady(false);
				wvd.setValid(false);
			}
			
			wvd.setMaskSet(newMaskSet);
		}

	}

	/**
	 * Called when the page script reports that it is ready; views not in the map are ignored.
	 */
	@Override
	public void onWebviewReady(WebView sender) {
		WebViewData wvd = webViewDataMap.get(sender);
		Log.d("FORESEE_MASKING", String.format("onReady() %s", sender));
		if(wvd != null) {
			wvd.setReady(true);
		}

	}

	/**
	 * Reads webviewMasking.js through the class loader once and caches it. A missing resource
	 * caches an empty string, while an IOException leaves the cache null, so the next call tries
	 * again.
	 */
	protected String loadInitScript() {
		
		if(initJs == null) {
			InputStream in;
			
			in = this.getClass().getClassLoader().getResourceAsStream("webviewMasking.js");
			
			if(in != null) {
			    StringBuffer b = new StringBuffer();
			    BufferedReader inb = new BufferedReader(new InputStreamReader(in));
			    String l = "";
			    try {
					while ( (l = inb.readLine()) != null ) { 
					    b.append(l);
					}
					inb.close();
					in.close();
					initJs = b.toString();
					Log.d("FORESEE_MASKING","js loaded: "+ initJs);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				Log.w("FORESEE_MASKING","js not loaded");
				initJs = "";
			}
		}

		return initJs;
	}


	/**
	 * Mutable per-view state held in the map. Its flags start false and the mask set starts null
	 * until the callbacks above fill them in.
	 */
	private static class WebViewData {

		private Object javascriptInterface;
		private MaskSet lastMaskSet;
		private float scale;
		private boolean ready;
		private boolean masksSteady;
		private boolean valid = false;

		public Object getJavascriptInterface() {
			return javascriptInterface;
		}
		public void setJavascriptInterface(Object javascriptInterface) {
			this.javascriptInterface = javascriptInterface;
		}
		public MaskSet getMaskSet() {
			return lastMaskSet;
		}
		public void setMaskSet(MaskSet maskSet) {
			this.lastMaskSet = maskSet;
		}
		public float getScale() {
			return scale;
		}
		public void setScale(float scale) {
			this.scale = scale;
		}
		public boolean isReady() {
			return ready;
		}
		public void setReady(boolean ready) {
			this.ready = ready;
		}
		public boolean areMasksSteady() {
			return masksSteady;
		}
		public boolean isValid() {
			return valid;
		}
		public void setValid(boolean valid) {
			this.valid = valid;
		}
		public void setMasksSteady(boolean masksSteady) {
			this.masksSteady = masksSteady;
		}
	}
}
