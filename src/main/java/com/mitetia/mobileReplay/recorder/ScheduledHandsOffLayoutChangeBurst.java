package com.mitetia.mobileReplay.recorder;

import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

/**
 * State entered when the layout changes while the hierarchy walker is busy.
 * Every further layout change restarts the timer until a walk can be requested.
 */
public class ScheduledHandsOffLayoutChangeBurst extends ScheduledTouchSensitiveStrategyBaseState {
    /**
     * Settled layout leads to ScheduledHandsOffCaptureInterfaceActive, which waits one more
     * inactivity period before capture.
     */
    LayoutAwareCaptureStrategy captureStrategy;
    ScheduledTouchSensitiveCaptureStrategy.ScheduledTouchSensitiveStrategyState previousState;
    Timer layoutActivityTimer = new Timer();

    public ScheduledHandsOffLayoutChangeBurst(LayoutAwareCaptureStrategy captureStrategy,
                                              ScheduledTouchSensitiveCaptureStrategy.ScheduledTouchSensitiveStrategyState previousState) {
        super(captureStrategy);
        this.captureStrategy = captureStrategy;
        // Keeps the state from before the burst; a burst entered from another burst leaves this
        // null rather than chaining bursts.
        if (!(previousState instanceof ScheduledHandsOffLayoutChangeBurst)) this.previousState = previousState;
        // Timer is started from the constructor, so simply creating this state schedules a walk
        // attempt.
        restartTimer();
    }

    @Override
    public void onTouch(View view, MotionEvent motionEvent, ScheduledTouchSensitiveStateContext ctx) {
        // ignore all other touches
    }

    @Override
    public void onCaptureRateChanged(ScheduledTouchSensitiveStateContext ctx) {
        // ignore all other rate changes
    }

    @Override
    public void onInterfaceActivity() {
        // ignore scroll events
    }

    @Override
    public void onDetach() {
        stopTimer();
    }

    @Override
    public void onLayoutChangeWhileWalkerBusy() {
        restartTimer();
    }

    @Override
    public boolean shouldAllowCapture() {
        return false;
    }

    private void stopTimer() {
        if(layoutActivityTimer != null) layoutActivityTimer.cancel();
    }

    private void restartTimer() {
        // Cancels the previous timer so repeated layout changes leave only one pending attempt.
        if(layoutActivityTimer != null) layoutActivityTimer.cancel();
        layoutActivityTimer = new Timer();
        layoutActivityTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // move on once a walk could be requested, otherwise keep waiting
                boolean walkCompleted = captureStrategy.requestWalk();
                if(walkCompleted) {
                    captureStrategy.setState(new ScheduledHandsOffCaptureInterfaceActive(captureStrategy));
                    return;
                }
                // Called from the timer thread; it cancels the timer that is currently running and
                // schedules the retry on a new one.
                restartTimer();
            }
        }, ScheduledHandsOffCaptureStrategy.interfaceInactivityPeriod);
    }
}
