package com.mitetia.mobileReplay.recorder;

/**
 * Operations a state can trigger on its strategy.
 */
public interface ScheduledTouchSensitiveStateContext {
    void setState(ScheduledTouchSensitiveCaptureStrategy.ScheduledTouchSensitiveStrategyState state);

    // captures the view
    void captureView();

    // reschedules capture at the regular capture rate
    void updateCaptureRate();

    // reschedules capture at the in-touch capture rate
    void applyInTouchCaptureRate();
}
