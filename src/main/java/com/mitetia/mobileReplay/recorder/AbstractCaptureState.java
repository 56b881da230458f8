package com.mitetia.mobileReplay.recorder;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.mitetia.mobileReplay.domain.DeviceRotationEventData;
import com.mitetia.mobileReplay.domain.SessionEvent;

/**
 * <p>
 * A base implementation of {@link CaptureState}. Implements no-op operations for the
 * capture state interface, except for orientation captures, which are forwarded to the
 * {@link ScreenRecorderContext}.
 * </p>
 *
 */
public class AbstractCaptureState implements CaptureState {

    /**
     * Subclasses override only the transitions they care about; any other call leaves the state
     * unchanged.
     */
    @Override
    public void attachActivity(Activity activity, CaptureStateContext context, ScreenRecorderContext screenRecorderContext) {
        // nop
    }

    @Override
    public void onReady(CaptureStateContext context, ScreenRecorderContext screenRecorderContext) {
        // nop
    }

    @Override
    public void requestCapture(View view, CaptureViewCallback callback, CaptureStateContext ctx, ScreenRecorderContext screenRecorderContext) {
        // nop
    }

    @Override
    public void onViewCaptured(String sessionGroupId, String sessionId, Bitmap screen, long timestamp, MaskSet maskSet, View view, CaptureStateContext ctx, ScreenRecorderContext screenRecorderContext) {
        // nop
    }

    @Override
    public void onViewCaptureAborted(CaptureStateContext ctx) {
        // nop
    }

    @Override
    public void onOrientationCaptured(String sessionGroupId, String sessionId, SessionEvent<DeviceRotationEventData> deviceRotationEvent, CaptureStateContext ctx, ScreenRecorderContext screenRecorderContext) {
        // Orientation events are passed on in every state that does not override this, so rotation
        // data reaches the recorder even while no capture is in progress.
        screenRecorderContext.onOrientationCaptured(sessionGroupId, sessionId, deviceRotationEvent);
    }

    @Override
    public void detachActivity(CaptureStateContext ctx) {
        // nop
    }
}
