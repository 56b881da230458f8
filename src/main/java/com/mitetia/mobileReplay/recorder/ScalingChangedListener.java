/*
 * Single-method callback that receives a new float scaling value.
 */
package com.mitetia.mobileReplay.recorder;

public interface ScalingChangedListener {
	void onScalingChanged(float scaling);
}
