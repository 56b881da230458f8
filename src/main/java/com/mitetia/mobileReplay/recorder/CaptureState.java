package com.mitetia.mobileReplay.recorder;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.mitetia.mobileReplay.domain.DeviceRotationEventData;
import com.mitetia.mobileReplay.domain.SessionEvent;

/**
 * The state interface for the screen recorder's capture state machine.
 * <p/>
 * Any {@link CaptureState} implementations that wish to be suitably thread-safe
 * must have any methods that change the state machine's state be
 * {@code synchronized}, since only one thread can access the {@code ctx} that
 * represents the state machine.
 *
 */
public interface CaptureState {

    /**
     * Called when an {@link android.app.Activity} has been attached to
     * the view hierarchy
     *
     * @param ctx
     */
    void attachActivity(Activity activity, CaptureStateContext ctx, ScreenRecorderContext screenRecorderContext);

    /**
     * Called when the screen recorder is ready to record.
     * <b>Note</b> ready does not imply ready through some background thread.
     * It simply implies that the screen recorder is ready by the
     * lifecycle definition. This <i>could</i> still include background threads still
     * doing work.
     *
     * @param ctx
     *            the state machine controlling the transition in the calling
     *            {@link CaptureState}.
     */
    void onReady(CaptureStateContext ctx, ScreenRecorderContext screenRecorderContext);

    /**
     * Indicates that an {@link android.app.Activity} has been detached from the
     * view hierarchy.
     * @param ctx
     *            the state machine controlling the transition in the calling
     *            {@link CaptureState}.
     */
    void detachActivity(CaptureStateContext ctx);

    /**
     * Request a capture at the next available opportunity
     * @param view
     * @param callback
     * @param ctx
     * @param screenRecorderContext
     */
    void requestCapture(View view, CaptureViewCallback callback, CaptureStateContext ctx, ScreenRecorderContext screenRecorderContext);

    /**
     * Called when the view hierarchy has resulted in a frame capture.
     * @param screen
     * @param timestamp
     * @param maskSet
     * @param view
     * @param captureStateContext
     */
    void onViewCaptured(String sessionGroupId, String sessionId, Bitmap screen, long timestamp, MaskSet maskSet, View view, CaptureStateContext captureStateContext, ScreenRecorderContext screenRecorderContext);

    /**
     * Called when the capture attempt has failed and was cancelled.
     * @param captureStateContext The state machine that is controlling this
     *                            state.
     */
    void onViewCaptureAborted(CaptureStateContext captureStateContext);

    /**
     * onOrientationCaptured handler
     * @param sessionGroupId
     * @param sessionId
     * @param deviceRotationEvent
     * @param captureStateContext
     * @param screenRecorderContext
     */
    void onOrientationCaptured(String sessionGroupId, String sessionId, SessionEvent<DeviceRotationEventData> deviceRotationEvent, CaptureStateContext captureStateContext, ScreenRecorderContext screenRecorderContext);
}
