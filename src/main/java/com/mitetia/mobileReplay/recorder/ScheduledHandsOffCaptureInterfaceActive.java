/*
 * State that blocks scheduled capture while the interface is being scrolled or otherwise active.
 * It hands control back to the running state once no activity has been reported for
 * interfaceInactivityPeriod milliseconds. Each activity report cancels the pending timer and
 * starts a new one, so a steady stream of reports keeps capture blocked. Touches and rate changes
 * are ignored in this state.
 */
package com.mitetia.mobileReplay.recorder;

import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class ScheduledHandsOffCaptureInterfaceActive extends ScheduledTouchSensitiveStrategyBaseState {

    Timer inactivityTimer;
    ScheduledHandsOffCaptureStrategy captureStrategy;

    public ScheduledHandsOffCaptureInterfaceActive(ScheduledHandsOffCaptureStrategy captureStrategy) {
        super(captureStrategy);
        this.captureStrategy = captureStrategy;
    }

    /**
     * A cancelled Timer discards its pending task and can't schedule again, so
     * restartInactivityTimer always creates a new one.
     */
    private void resetTimer() {
        if(inactivityTimer != null) inactivityTimer.cancel();
    }

    void restartInactivityTimer() {
        resetTimer();
        inactivityTimer = new Timer();
        inactivityTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, for example 250 ms after the last activity
                // report; the running state then lets the next tick capture.
                captureStrategy.setState(new ScheduledHandsOffCaptureRunning(captureStrategy));
            }
        }, ScheduledHandsOffCaptureStrategy.interfaceInactivityPeriod);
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
        restartInactivityTimer();
    }

    @Override
    public void onDetach() {
        resetTimer();
    }

    @Override
    public void onEnterState() {
        restartInactivityTimer();
    }

    @Override
    public boolean shouldAllowCapture() {
        return false;
    }
}
