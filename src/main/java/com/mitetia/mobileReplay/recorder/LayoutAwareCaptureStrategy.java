/*
 * Starts a hierarchy walk on each layout change when the walker is free; a refused walk, and any
 * detach, is passed to the current strategy state.
 */
package com.mitetia.mobileReplay.recorder;

import android.util.Log;

import java.util.Timer;

/**
 * Capture strategy that walks the view hierarchy on layout changes.
 * When the walker is not ready, the current state is notified instead.
 */
public class LayoutAwareCaptureStrategy extends ScheduledHandsOffCaptureStrategy {
    protected Timer queuedWalkRequestTimer = new Timer();

    LayoutAwareCaptureStrategy(CaptureStrategyContext captureStrategyContext, ScheduledTouchSensitiveCaptureStrategy.StrategyContext strategyContext, HierarchyWalker walker) {
        super(captureStrategyContext, strategyContext, walker);
    }

    @Override
    void onLayoutChange(){
        // False covers a missing walker as well as a resting or busy one, and in each case the
        // state decides what follows.
        if(!requestWalk()){
            state.onLayoutChangeWhileWalkerBusy();
        }
    }

    @Override
    public boolean requestWalk() {
        if (walker != null) {
            // Resting is checked first: a layout change 100 ms after a walk started is refused
            // even if that walk has finished, since REST_TIME is 250 ms.
            if (walker.isResting()) {
                Log.d("FORESEE_STRATEGY", "walker is resting");
                return false;
            } else if (walker.isWalking()) {
                Log.d("FORESEE_STRATEGY", "walker is already walking: ");
                return false;
            } else {
                Log.d("FORESEE_STRATEGY", "walker ready");
                walker.walk();
                return true;
            }
        } else
            return false;
    }

    @Override
    void onDetach(){
        state.onDetach();
    }

    @Override
    void startCapture() {
        // The running state is installed before the inherited start runs, so it is in place when
        // capturing begins.
        setState(new ScheduledHandsOffCaptureRunning(this));
        super.startCapture();
    }
}
