/*
 * State in which scheduled ticks may capture. A finger press moves to the stopped state, and
 * interface activity moves to the interface-active state, which returns here once activity
 * settles.
 */
package com.mitetia.mobileReplay.recorder;

import android.view.MotionEvent;
import android.view.View;

public class ScheduledHandsOffCaptureRunning extends ScheduledTouchSensitiveStrategyBaseState {
    ScheduledHandsOffCaptureStrategy captureStrategy;

    public ScheduledHandsOffCaptureRunning(ScheduledHandsOffCaptureStrategy captureStrategy) {
        super(captureStrategy);
        this.captureStrategy = captureStrategy;
    }

    @Override
    public void onTouch(View view, MotionEvent motionEvent, ScheduledTouchSensitiveStateContext ctx) {
        // stop capturing as soon as the user presses down
        if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            captureStrategy.setState(new ScheduledHandsOffCaptureStopped(captureStrategy));
        }
    }

    @Override
    public void onCaptureRateChanged(ScheduledTouchSensitiveStateContext ctx) {
        // ignore rate changes
    }

    @Override
    public void onInterfaceActivity() {
        // setState calls onEnterState on the new state, which starts its inactivity timer.
        captureStrategy.setState(new ScheduledHandsOffCaptureInterfaceActive(captureStrategy));
    }

    public void onDetach() {
        // nothing to do
    }

    @Override
    public boolean shouldAllowCapture() {
        // Of the hands-off states shown, only this one lets a tick request a capture.
        return true;
    }
}
