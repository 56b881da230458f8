package com.mitetia.mobileReplay.recorder;

/**
 * Default state behaviour; every state gets burst handling for layout changes while the walker is
 * busy.
 */
public abstract class ScheduledTouchSensitiveStrategyBaseState implements ScheduledTouchSensitiveCaptureStrategy.ScheduledTouchSensitiveStrategyState {
    ScheduledTouchSensitiveCaptureStrategy captureStrategy;

    protected ScheduledTouchSensitiveStrategyBaseState(ScheduledTouchSensitiveCaptureStrategy captureStrategy) {
        this.captureStrategy = captureStrategy;
    }

    public void onLayoutChangeWhileWalkerBusy() {
        // Passes this state as the one to remember; the burst constructor drops it when this is
        // already a burst. Only a LayoutAwareCaptureStrategy reports a busy walker.
        captureStrategy.setState(new ScheduledHandsOffLayoutChangeBurst((LayoutAwareCaptureStrategy) captureStrategy, this));
    }

    public void onEnterState() {

    }
}
