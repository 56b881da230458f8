/*
 * Idle capture state: onReady installs PendingPageCapture and then starts recording, while
 * detaching drops back to PendingCaptureState.
 */
package com.mitetia.mobileReplay.recorder;

// Waits for the ready signal before starting to record
public class WaitingForReady extends AbstractCaptureState {

    @Override
    public void onReady(CaptureStateContext stateContext, ScreenRecorderContext screenRecorderContext){
        stateContext.setCaptureState(new PendingPageCapture());
        screenRecorderContext.startRecording();
    }

    @Override
    public void detachActivity(CaptureStateContext stateContext) {
        stateContext.setCaptureState(new PendingCaptureState());
    }
}
