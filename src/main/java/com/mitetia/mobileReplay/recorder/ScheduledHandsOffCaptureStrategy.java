/*
 * Hands-off scheduled capture: it registers itself with its context for touches, scrolls and
 * capture rate changes, and the state objects decide on each tick whether capture is allowed.
 */
package com.mitetia.mobileReplay.recorder;

/// Captures on a schedule only while the user is neither touching the screen nor interacting with the interface
class ScheduledHandsOffCaptureStrategy extends ScheduledTouchSensitiveCaptureStrategy implements ScheduledCaptureRateChangeListener, ScheduledTouchSensitiveStateContext {
    /**
     * Milliseconds without interface activity before capture resumes.
     */
    static final int interfaceInactivityPeriod = 250;

    ScheduledHandsOffCaptureStrategy(CaptureStrategyContext context,
                                     StrategyContext scheduledHandsOffStrategyContext, HierarchyWalker walker) {
        super(context, walker);
        // Set before the listeners are registered, because the base class passes every callback to
        // state.
        this.state = new ScheduledHandsOffCaptureStopped(this);
        this.scheduledTouchSensitiveStrategyContext = scheduledHandsOffStrategyContext;

        scheduledTouchSensitiveStrategyContext.setTouchEventListener(this);
        scheduledTouchSensitiveStrategyContext.setOnScrollListener(this);
        scheduledTouchSensitiveStrategyContext.setCaptureRateChangeListener(this);
    }

    @Override
    void onDetach() {
        // Lets the current state cancel its timer, if it has one.
        this.state.onDetach();
    }

    @Override
    void startCapture() {
        // Switched before scheduling, because the first tick runs immediately and must see a state
        // that allows capture.
        setState(new ScheduledHandsOffCaptureRunning(this));
        super.startCapture();
    }
}
