package com.mitetia.mobileReplay.recorder;

/**
 * This interface provides abstracted methods to set the internal state of
 * a capture state machine.
 *
 */
public interface CaptureStateContext {
    /**
     * Sets the internal state of the capture state machine.
     *
     * @param state
     */
    public Void setCaptureState(CaptureState state);
}
