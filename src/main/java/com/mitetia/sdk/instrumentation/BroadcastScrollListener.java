/*
 * Fans one list's scroll callbacks out to several listeners that are held only weakly, so
 * registering a listener does not keep it alive. Cleared references are skipped while dispatching
 * and are only pruned when removeOnScrollListener runs.
 */
package com.mitetia.sdk.instrumentation;

import android.widget.AbsListView;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes each list scroll event to every registered listener still alive.
 */
public class BroadcastScrollListener implements AbsListView.OnScrollListener {

    /**
     * Copy-on-write lets listeners be added or removed, even from inside a callback, while a
     * dispatch loop iterates its own snapshot without ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<WeakReference<AbsListView.OnScrollListener>> listeners =
            new CopyOnWriteArrayList<WeakReference<AbsListView.OnScrollListener>>();

    /**
     * The caller builds the weak reference, so it must keep the listener strongly reachable
     * elsewhere, or the listener may be collected and then silently skipped.
     */
    public void addOnScrollListener(WeakReference<AbsListView.OnScrollListener> listener) {
        listeners.add(listener);
    }

    /**
     * Removes every entry holding this listener, matched by identity, and also any cleared entry;
     * removing inside the loop works because the loop walks a snapshot.
     */
    public void removeOnScrollListener(AbsListView.OnScrollListener listener) {
        for (WeakReference<AbsListView.OnScrollListener> ref : listeners) {
            AbsListView.OnScrollListener l = ref.get();
            if (l == null || l == listener) {
                listeners.remove(ref);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Cleared references are skipped here, not removed.
        for (WeakReference<AbsListView.OnScrollListener> ref : listeners) {
            AbsListView.OnScrollListener l = ref.get();
            if (l != null) {
                l.onScrollStateChanged(view, scrollState);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        for (WeakReference<AbsListView.OnScrollListener> ref : listeners) {
            AbsListView.OnScrollListener l = ref.get();
            if (l != null) {
                l.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        }
    }
}
