package com.mitetia.mobileReplay.interfaceActivity;

import android.widget.AbsListView;

import com.mitetia.sdk.instrumentation.BroadcastScrollListener;
import com.mitetia.sdk.instrumentation.ForeSeeScrollListener;
import com.mitetia.sdk.instrumentation.GlobalActivityListener;

import java.lang.ref.WeakReference;

/**
 * Class that acts as a bridge between the user interface events and the core
 * MobileReplay framework. Events received here are passed along to the
 * registered listeners.
 *
 */
public class InterfaceActivityHandler implements GlobalActivityListener {
	private ForeSeeScrollListener foreSeeScrollListener;

	/**
	 * Internal hook for scroll events
	 */
	public void onScroll() {
		if (foreSeeScrollListener != null) {
			foreSeeScrollListener.onScroll();
		}
	}

	/**
	 * Internal hook for scroll events
	 */
	public void onScrollChanged() {
		if (foreSeeScrollListener != null) {
			foreSeeScrollListener.onScroll();
		}
	}
	
	/**
	 * Sets the listener notified of scroll events
	 * @param listener
	 */
	public void setForeSeeScrollListener(ForeSeeScrollListener listener) {
		this.foreSeeScrollListener = listener;
	}

	// list scroll events are forwarded to all registered listeners
	private BroadcastScrollListener broadcastScrollListener = new BroadcastScrollListener();

	/**
	 * Only a weak reference is kept, so a listener with no other strong reference can be collected
	 * and stop receiving events.
	 */
	public void addOnScrollListener(final AbsListView.OnScrollListener listener) {
			broadcastScrollListener.addOnScrollListener(new WeakReference<AbsListView.OnScrollListener>(listener));
	}

	/**
	 * Removal passes the listener itself, not a reference wrapper.
	 */
	public void removeOnScrollListener(final AbsListView.OnScrollListener listener) {
			broadcastScrollListener.removeOnScrollListener(listener);
	}

	public void onScrollStateChanged(final AbsListView view, final int scrollState) {
			broadcastScrollListener.onScrollStateChanged(view, scrollState);
	}

	public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
		broadcastScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}
}
