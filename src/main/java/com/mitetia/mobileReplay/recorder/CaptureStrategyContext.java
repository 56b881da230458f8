package com.mitetia.mobileReplay.recorder;

/**
 * Implemented by whatever performs captures when a strategy decides one is due.
 */
interface CaptureStrategyContext {

    /**
     * Signals to the {@link CaptureStrategyContext} that a capture should be initiated.
     */
    void requestCapture();
}
