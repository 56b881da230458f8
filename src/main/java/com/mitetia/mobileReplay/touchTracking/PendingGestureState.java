/*
 * Idle state waiting for a first finger: ACTION_DOWN starts a gesture, logs that touch in raw
 * screen coordinates and switches to GestureStartedState; all other actions are dropped.
 */
package com.mitetia.mobileReplay.touchTracking;

import android.view.MotionEvent;

class PendingGestureState implements GestureState {

    @Override
    public void onTouch(MotionEvent motionEvent, GestureStateContext contextGesture) {
        int action = motionEvent.getAction();

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Must run before logTouch, which tags the event with the gesture id that
                // beginGesture creates.
                contextGesture.beginGesture();
                contextGesture.logTouch(action, motionEvent.getPointerId(0),
                        motionEvent.getRawX(), motionEvent.getRawY());

                // Move to next state
                contextGesture.setState(new GestureStartedState());
                break;

            case MotionEvent.ACTION_UP:
                // Ignore multiple taps
                break;

            default:
                // Ignore all other events
                break;
        }

    }

}
