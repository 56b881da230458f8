package com.mitetia.mobileReplay.recorder;

/**
 * A touch-sensitive strategy state that also reacts to layout changes.
 */
public interface LayoutAwareState extends ScheduledTouchSensitiveCaptureStrategy.ScheduledTouchSensitiveStrategyState{
    /**
     * Called when a layout change has been tracked.
     */
    void onLayoutChange();
}
