/*
 * Page-capture state: captures run without a state change, and the first captured view returns to
 * idle and records a page change. Detaching waits for a new activity.
 */
package com.mitetia.mobileReplay.recorder;

import android.graphics.Bitmap;
import android.view.View;

public class PendingPageCapture extends AbstractCaptureState {

    @Override
    public void requestCapture(View decorView, CaptureViewCallback onCaptureCallback, CaptureStateContext context, ScreenRecorderContext capturer) {
        capturer.captureView(decorView, onCaptureCallback);
    }

    @Override
    public void onViewCaptured(String sessionGroupId, String sessionId, Bitmap bmp, long timestamp, MaskSet maskSet, View decorView, CaptureStateContext context, ScreenRecorderContext screenRecorderContext) {
        context.setCaptureState(new IdleState());

        screenRecorderContext.onViewCaptured(sessionGroupId, sessionId, bmp, timestamp, maskSet, decorView);

        // The page change is stamped one ms before the frame, so its time comes first.
        screenRecorderContext.recordPageChange(timestamp-1);
    }

    @Override
    public void detachActivity(CaptureStateContext context) {
        context.setCaptureState(new PendingCaptureState());
    }
}
