package com.mitetia.mobileReplay.touchTracking;

import android.view.MotionEvent;

import com.mitetia.mobileReplay.util.LogUtil;

import java.util.Date;

/**
 * Active state between a first finger going down and the last finger lifting, or the gesture
 * being cancelled; every coordinate it logs is shifted to raw screen space.
 */
public class GestureStartedState implements GestureState {

    /**
     * Wall-clock time in milliseconds of the last sampled move; zero at first, so the first move
     * of a gesture is always recorded.
     */
    private long lastMotion;

    @Override
    public void onTouch(MotionEvent motionEvent, GestureStateContext contextGesture) {
        int action = motionEvent.getAction();
        float[] offset = new float[2];
        offset[0] = 0;
        offset[1] = 0;

        // Offset between view-local and raw screen coordinates
        offset[0] = motionEvent.getX() - motionEvent.getRawX();
        offset[1] = motionEvent.getY() - motionEvent.getRawY();

        float adjustedX = 0;
        float adjustedY = 0;
        int adjustedIndex = -1;

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Disallow multiple gestures
                break;

            case MotionEvent.ACTION_MOVE:
                // Sampling
                long now = new Date().getTime();
                // A move is kept only if strictly more than the sampling interval has passed, so
                // an interval of 0 keeps all moves with distinct timestamps.
                if (now - lastMotion > contextGesture.getSamplingInterval()) {
                    lastMotion = now;

                    // Record move events
                    for (int i = 0; i < motionEvent.getPointerCount(); i++) {
                        LogUtil.d("ACTION_MOVE (id=>%d): x=>%f y=>%f",
                                motionEvent.getPointerId(i), motionEvent.getX(i), motionEvent.getY(i));
                        // Passes the unmasked action; for moves this equals ACTION_MOVE, which is
                        // the value logTouch maps to MOVE.
                        contextGesture.logTouch(action, motionEvent.getPointerId(i),
                                motionEvent.getX(i) - offset[0], motionEvent.getY(i) - offset[1]);
                    }
                }

                break;

            case MotionEvent.ACTION_UP:
                // End motion sequence, reset to pending
                LogUtil.d("ACTION_UP");
                // ACTION_UP comes only when the last pointer lifts, so index 0 is the one
                // remaining pointer.
                adjustedX = motionEvent.getX(0) - offset[0];
                adjustedY = motionEvent.getY(0) - offset[1];

                adjustedIndex = motionEvent.getPointerId(0);
                contextGesture.logTouch(action, adjustedIndex, adjustedX, adjustedY);

                // Send gesture end
                contextGesture.endGesture();

                contextGesture.setState(new PendingGestureState());
                break;

            case MotionEvent.ACTION_CANCEL:
                // The system took the gesture away (a parent intercepted it): no up follows, so
                // end it here and wait for the next down.
                contextGesture.endGesture();
                contextGesture.setState(new PendingGestureState());
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // Support multitouch
                LogUtil.d("ACTION_POINTER_DOWN");
                // Pointer index from the packed action bits; it is then swapped for the stable
                // pointer id before logging.
                adjustedIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                adjustedX = motionEvent.getX(adjustedIndex) - offset[0];
                adjustedY = motionEvent.getY(adjustedIndex) - offset[1];

                adjustedIndex = motionEvent.getPointerId(adjustedIndex);
                // Logged with the masked action because logTouch only maps the plain constants,
                // not the index bits.
                contextGesture.logTouch(MotionEvent.ACTION_POINTER_DOWN, adjustedIndex, adjustedX, adjustedY);
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Support multitouch
                LogUtil.d("ACTION_POINTER_UP");
                adjustedIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

                adjustedX = motionEvent.getX(adjustedIndex) - offset[0];
                adjustedY = motionEvent.getY(adjustedIndex) - offset[1];

                adjustedIndex = motionEvent.getPointerId(adjustedIndex);
                contextGesture.logTouch(MotionEvent.ACTION_POINTER_UP, adjustedIndex, adjustedX, adjustedY);
                break;
        }

    }
}
