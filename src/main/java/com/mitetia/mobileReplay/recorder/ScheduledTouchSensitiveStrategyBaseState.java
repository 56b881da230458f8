package com.mitetia.mobileReplay.recorder;

/**
 * Default state behaviour; every state gets burst handling for layout changes while the walker is
 * busy.
 */
public abstract class ScheduledTouchSensitiveStrategyBaseState implements ScheduledTouchSensitiveCaptureStrategy.ScheduledTouchSensitiveStrategyState {
    LayoutAwareCaptureStrategy captureStrategy;

    protected ScheduledTouchSensitiveStrategyBaseState(ScheduledTouchSensitiveCaptureStrategy captureStrategy) {
        // The cast throws ClassCastException unless the strategy is a LayoutAwareCaptureStrategy.
        this.captureStrategy = (LayoutAwareCaptureStrategy) captureStrategy;
    }

    public void onLayoutChangeWhileWalkerBusy() {
        // Passes this state as the one to remember; the burst constructor drops it when this is
        // already a burst.
        captureStrategy.setState(new ScheduledHandsOffLayoutChangeBurst(captureStrategy, this));
    }

    public void onEnterState() {

    }
}
