package com.mitetia.mobileReplay.recorder;

import android.app.Activity;

/**
 * Indicates that an attempt to capture the current view for a session has been cancelled and needs
 * to be retried. Attaching an activity in this state will initiate an immediate transition to
 * {@link WaitingForReady}, and request the recorder to become ready.
 */
public class CaptureCancelledState extends AbstractCaptureState {

    @Override
    public void attachActivity(Activity activity, CaptureStateContext ctx, ScreenRecorderContext screenRecorderContext) {
        // The state is set before requestReady so that a ready callback arriving during that call
        // goes to WaitingForReady.
        ctx.setCaptureState(new WaitingForReady());
        screenRecorderContext.requestReady(activity);
    }
}
