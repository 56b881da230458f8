package com.mitetia.sdk.instrumentation;

import android.widget.AbsListView;

/**
 * Receives the scroll activity of lists, galleries and other scrolling views.
 */
public interface GlobalActivityListener extends AbsListView.OnScrollListener, ForeSeeScrollListener {

    /**
     * Takes no arguments, so implementers learn only that a scroll changed.
     */
    void onScrollChanged();
}
