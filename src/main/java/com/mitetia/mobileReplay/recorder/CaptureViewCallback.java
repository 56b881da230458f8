package com.mitetia.mobileReplay.recorder;

/**
 * A callback interface interested for notifications when a view has been
 * captured.
 * <p/>
 *
 */
interface CaptureViewCallback {

    /**
     * Notifies the {@link CaptureViewCallback} that a capture of the given view
     * has been initiated.
     *
     * @param timestamp
     *            the timestamp associated with the capture.
     */
    public void onViewCaptured(long timestamp);

}
