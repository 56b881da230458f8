/*
 * Touch-tracking state: handles each event and may switch the context's current state.
 */
package com.mitetia.mobileReplay.touchTracking;

import android.view.MotionEvent;

interface GestureState {
    public void onTouch(MotionEvent motionEvent, GestureStateContext contextGesture);
}
