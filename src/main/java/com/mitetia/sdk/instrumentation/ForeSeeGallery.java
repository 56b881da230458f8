/*
 * A Gallery subclass that tells one scroll listener each time the Gallery handles a scroll
 * gesture.
 */
package com.mitetia.sdk.instrumentation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * A Gallery that reports its scrolls, for apps that want their galleries' scrolling recorded.
 */
public class ForeSeeGallery extends Gallery {

    private ForeSeeScrollListener scrollListener;

    public ForeSeeGallery(Context context) {
        super(context);
    }

    public ForeSeeGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Holds a single listener; a later call replaces it, and null stops the notifications.
     */
    public void setOnScrollListener(ForeSeeScrollListener listener) {
        this.scrollListener = listener;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // The Gallery handles the scroll before the listener is told, and its result is returned
        // unchanged.
        boolean result = super.onScroll(e1, e2, distanceX, distanceY);
        if (scrollListener != null) {
            scrollListener.onScroll();
        }
        return result;
    }
}
