package com.mitetia.mobileReplay.recorder;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * The strategy for triggering a capture of the {@link View} hierarchy.
 */
abstract class CaptureStrategy {
    /**
     * target context for requesting captures.
     */
    protected CaptureStrategyContext context;
    /**
     * The walker this strategy is controlling.
     */
    protected HierarchyWalker walker;
    protected View rootView;

    /**
     * {@link ViewTreeObserver.OnGlobalLayoutListener} to listen for layout
     * changes.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Every global layout pass triggers a new walk of the hierarchy.
                    onLayoutChange();
                }
            };

    protected CaptureStrategy(CaptureStrategyContext context, HierarchyWalker walker) {
        this.context = context;
        this.walker = walker;
    }

    /**
     * Starts the capture of view hierarchies.
     */
    abstract void startCapture();

    /**
     * Cancels the capture of further, and any pending, view hierarchies.
     */
    abstract void stopCapture();

    /**
     * Called when a view is interacted with.
     */
    abstract void onInterfaceActivity();

    /**
     * Undoes any assignment of capture triggering to the root view.
     */
    abstract void onDetach();

    /**
     * Clears the references so neither the walker nor the root view is held after detaching.
     * Calling requestWalk or onLayoutChange afterwards would throw because the walker is null.
     */
    void detach() {
        if (rootView != null) rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        walker = null;
        rootView = null;
    }

    void setRootView(View rootView) {
        this.rootView = rootView;
        // The same listener instance is registered on every call, which allows it to be removed
        // later with the same reference.
        this.rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        walker.setRootView(rootView);
    }

    /**
     * Request a walk of the view hierarchy
     */
    boolean requestWalk() {
        walker.walk();
        return true;
    }

    public void setWalker(HierarchyWalker walker) {
        this.walker = walker;
    }

    void onLayoutChange() {
        walker.walk();
    }
}
