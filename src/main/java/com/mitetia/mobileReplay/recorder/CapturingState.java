package com.mitetia.mobileReplay.recorder;

import android.graphics.Bitmap;
import android.view.View;

import com.mitetia.mobileReplay.domain.DeviceRotationEventData;
import com.mitetia.mobileReplay.domain.SessionEvent;

/**
 * While in this state, the screen recorder is in the process of
 * capturing a view. Once the capture completes, is aborted, or an orientation
 * is captured, the state transitions to {@link IdleState}. If the various
 * {@link android.app.Activity} lifecycles indicate that the activity was detached
 * during a capture, the state transitions to {@link PendingCaptureState}.
 *
 */
public class CapturingState extends AbstractCaptureState {

    @Override
    public void onViewCaptured(String sessionGroupId, String sessionId, Bitmap screen, long timestamp, MaskSet maskSet, View view, CaptureStateContext ctx, ScreenRecorderContext screenRecorderContext) {
        // The state switches to idle before the recorder is told, so a capture requested during
        // that call is handled from the idle state.
        ctx.setCaptureState(new IdleState());
        screenRecorderContext.onViewCaptured(sessionGroupId, sessionId, screen, timestamp, maskSet, view);
    }

    @Override
    public void onViewCaptureAborted(CaptureStateContext ctx) {
        ctx.setCaptureState(new IdleState());
    }

    @Override
    public void onOrientationCaptured(String sessionGroupId, String sessionId, SessionEvent<DeviceRotationEventData> deviceRotationEvent, CaptureStateContext ctx, ScreenRecorderContext screenRecorderContext) {
        // A rotation ends the current capture, and the recorder is then given the orientation
        // event.
        ctx.setCaptureState(new IdleState());
        screenRecorderContext.onOrientationCaptured(sessionGroupId, sessionId, deviceRotationEvent);
    }

    @Override
    public void detachActivity(CaptureStateContext ctx) {
        // A detach during a capture keeps the capture pending so it can be retried on the next
        // attach.
        ctx.setCaptureState(new PendingCaptureState());
    }
}
