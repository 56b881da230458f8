/*
 * State held while a finger is on the screen, and the hands-off strategy's initial state; it
 * blocks scheduled capture. Lifting the finger resumes the running state. Interface activity
 * switches to the interface-active state, so capture also waits for scrolling to settle.
 */
package com.mitetia.mobileReplay.recorder;

import android.view.MotionEvent;
import android.view.View;

public class ScheduledHandsOffCaptureStopped extends ScheduledTouchSensitiveStrategyBaseState {
    ScheduledHandsOffCaptureStrategy captureStrategy;

    public ScheduledHandsOffCaptureStopped(ScheduledHandsOffCaptureStrategy captureStrategy) {
        super(captureStrategy);
        this.captureStrategy = captureStrategy;
    }

    @Override
    public void onTouch(View view, MotionEvent motionEvent, ScheduledTouchSensitiveStateContext ctx) {
        // resume capturing once the user lifts the finger
        int action = motionEvent.getAction();
        // Every action other than ACTION_UP, such as a move or a further press, leaves the state
        // unchanged.
        switch (action) {
            case MotionEvent.ACTION_UP:
                captureStrategy.setState(new ScheduledHandsOffCaptureRunning(captureStrategy));
                break;
        }
    }

    @Override
    public void onCaptureRateChanged(ScheduledTouchSensitiveStateContext ctx) {
        // ignore rate changes
    }

    @Override
    public void onInterfaceActivity() {
        captureStrategy.setState(new ScheduledHandsOffCaptureInterfaceActive(captureStrategy));
    }

    public void onDetach() {
        // nothing to do
    }

    @Override
    public boolean shouldAllowCapture() {
        return false;
    }
}
