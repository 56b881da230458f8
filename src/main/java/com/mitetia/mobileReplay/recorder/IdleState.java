/*
 * Idle capture state: a capture request starts a capture, detaching falls back to waiting for an
 * activity, and attaching one waits for it to become ready.
 */
package com.mitetia.mobileReplay.recorder;

import android.app.Activity;
import android.view.View;

public class IdleState extends AbstractCaptureState {
    @Override
    public void requestCapture(final View view, final CaptureViewCallback onCaptureCallback, CaptureStateContext context, ScreenRecorderContext capturer) {
        // When captureView returns false the state stays idle, so the next request tries again.
        if (capturer.captureView(view, onCaptureCallback)) {
            context.setCaptureState(new CapturingState());
        }
    }

    @Override
    public void detachActivity(CaptureStateContext context) {
        context.setCaptureState(new PendingCaptureState());
    }

    @Override
    public void attachActivity(Activity activity, CaptureStateContext context, ScreenRecorderContext screenRecorderContext) {
        context.setCaptureState(new WaitingForReady());
        screenRecorderContext.requestReady(activity);
    }
}
