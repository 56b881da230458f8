/*
 * Callbacks states use to swap state, read the sampling interval, bracket gestures and record
 * touches.
 */
package com.mitetia.mobileReplay.touchTracking;

interface GestureStateContext {

    public void setState(GestureState gestureState);

    public int getSamplingInterval();

    public void beginGesture();

    public void endGesture();

    public void logTouch(int action, int identifier, float x, float y);

}
