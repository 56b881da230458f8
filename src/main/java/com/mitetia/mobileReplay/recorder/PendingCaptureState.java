/*
 * With no activity attached, attaching one moves to WaitingForReady and asks the recorder to get
 * that activity ready.
 */
package com.mitetia.mobileReplay.recorder;

import android.app.Activity;

public class PendingCaptureState extends AbstractCaptureState {
    @Override
    public void attachActivity(Activity activity, CaptureStateContext context, ScreenRecorderContext screenRecorderContext) {
        context.setCaptureState(new WaitingForReady());

        screenRecorderContext.requestReady(activity);
    }
}
