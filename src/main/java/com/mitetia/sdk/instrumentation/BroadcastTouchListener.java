/*
 * Lets several touch listeners share the single touch-listener slot of a View. Each listener is
 * held weakly, and the touch counts as consumed when any one of them returns true.
 */
package com.mitetia.sdk.instrumentation;

import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes each touch to every registered listener still alive; true when any of them consumed it.
 */
public class BroadcastTouchListener implements View.OnTouchListener {

    private final CopyOnWriteArrayList<WeakReference<View.OnTouchListener>> listeners =
            new CopyOnWriteArrayList<WeakReference<View.OnTouchListener>>();

    public void addOnTouchListener(WeakReference<View.OnTouchListener> listener) {
        listeners.add(listener);
    }

    /**
     * Matches by identity and also drops cleared references; removing inside the loop works
     * because the copy-on-write list iterates a snapshot.
     */
    public void removeOnTouchListener(View.OnTouchListener listener) {
        for (WeakReference<View.OnTouchListener> ref : listeners) {
            View.OnTouchListener l = ref.get();
            if (l == null || l == listener) {
                listeners.remove(ref);
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean consumed = false;
        // Every live listener is called, even after one of them has consumed the touch.
        for (WeakReference<View.OnTouchListener> ref : listeners) {
            View.OnTouchListener l = ref.get();
            if (l != null) {
                // Once any listener returns true the result stays true, so the answers false,
                // true, false give true.
                consumed |= l.onTouch(view, motionEvent);
            }
        }
        return consumed;
    }
}
