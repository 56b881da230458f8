/*
 * Callback through which ScheduledCaptureStrategy learns a new capture rate in ms.
 */
package com.mitetia.mobileReplay.recorder;

interface ScheduledCaptureRateChangeListener {
	void onCaptureRateChanged(int captureRate);
}
