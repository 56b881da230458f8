/*
 * Declares the contract for a screen recorder: starting recording, capturing views through a
 * callback, receiving captured frames and orientation events tagged with replay and session ids,
 * cancelling capture, and recording page changes.
 */
package com.mitetia.mobileReplay.recorder;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.mitetia.mobileReplay.domain.DeviceRotationEventData;
import com.mitetia.mobileReplay.domain.SessionEvent;

public interface ScreenRecorderContext {
    /**
     * Returns boxed Void, so implementations can only return null.
     */
    Void startRecording();

    boolean captureView(View view, CaptureViewCallback callback);

    void onOrientationCaptured(String replayId, String sessionId, SessionEvent<DeviceRotationEventData> event);

    void onViewCaptured(String replayId, String sessionId, Bitmap bmp, long captureTime, MaskSet maskSet, View rootView);

    void cancelCapture();

    Void requestReady(Activity activity);

    boolean recordPageChange(long pageStartTime);
}
