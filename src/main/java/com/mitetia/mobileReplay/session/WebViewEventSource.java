/*
 * Lets listeners be notified when a WebView is ready and when its mask rectangles change.
 */
package com.mitetia.mobileReplay.session;

import android.graphics.Rect;
import android.webkit.WebView;

public interface WebViewEventSource
{
	void addEventListener(EventListener l);
	void removeEventListener(EventListener l);

	public interface EventListener
	{
		void onWebviewReady(WebView webview);
		void onMaskRectsUpdated(Rect[] rects, WebView webview);
	}
}
