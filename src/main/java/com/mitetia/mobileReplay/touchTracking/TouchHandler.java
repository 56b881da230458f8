/*
 * Records a view's touches as session events: each touch is first handed to the broadcast
 * listener, then to the current gesture state, which calls back into this handler to switch state,
 * bracket gestures and log points. logTouch maps an Android action to a TouchEventData type,
 * truncates the coordinates to ints, stamps the current gesture id and time, and publishes the
 * result to the storage under the session ids held at that moment. updateSessionIDs can swap those
 * ids mid-run, and later events go to the new ids.
 */
package com.mitetia.mobileReplay.touchTracking;

import android.view.MotionEvent;
import android.view.View;

import com.mitetia.mobileReplay.domain.SessionEvent;
import com.mitetia.mobileReplay.domain.TouchEventData;
import com.mitetia.mobileReplay.util.LogUtil;
import com.mitetia.sdk.instrumentation.BroadcastTouchListener;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.UUID;

public class TouchHandler implements View.OnTouchListener, GestureStateContext {

    private int samplingInterval;
    private String sessionGroupId;
    private String sessionId;
    /**
     * Starts idle; states replace it through setState as a gesture begins and ends.
     */
    private GestureState state = new PendingGestureState();
    /**
     * Set by beginGesture and reused by every logTouch until the next gesture starts; masked
     * touches carry an empty id instead.
     */
    private UUID gestureId;
    private BroadcastTouchListener broadcastTouchListener = new BroadcastTouchListener();
    private EventStorage storage;

    public TouchHandler(String sessionGroupId, String sessionId, int samplingInterval, EventStorage storage)
    {
        this.samplingInterval = samplingInterval;
        this.storage = storage;
        this.sessionGroupId = sessionGroupId;
        this.sessionId = sessionId;
    }

    public void addTouchListener(View.OnTouchListener listener) {
        // Only a weak reference is passed, so the handler adds no strong hold of its own on the
        // listener.
        broadcastTouchListener.addOnTouchListener(new WeakReference<>(listener));
    }

    public void removeTouchListener(View.OnTouchListener listener) {
        broadcastTouchListener.removeOnTouchListener(listener);
    }

    public void updateSessionIDs(String sessionGroupId, String sessionId) {
        this.sessionGroupId = sessionGroupId;
        this.sessionId = sessionId;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // Listeners see the event before the state machine handles it.
        broadcastTouchListener.onTouch(view, motionEvent);

        state.onTouch(motionEvent, this);
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }

    @Override
    public void setState(GestureState gestureState) {
        this.state = gestureState;
    }

    @Override
    public int getSamplingInterval() {
        return samplingInterval;
    }

    @Override
    public void beginGesture() {
        // Create a gesture tracking id
        gestureId = UUID.randomUUID();

        LogUtil.d("Starting gesture (%s)", gestureId.toString());
    }

    @Override
    public void endGesture() {
        LogUtil.d("Ending gesture (%s)", gestureId.toString());
    }

    @Override
    public void logTouch(int action, int identifier, float x, float y) {
        // Append required wrappings and call capture event

        LogUtil.d("Touch event (%s) (id=>%d): x=>%f y=>%f",
                getActionName(action), identifier, x, y);

        // Convert action into one of our types
        TouchEventData.Type type = TouchEventData.Type.TOUCH_DOWN;
        // Secondary-finger downs and ups map to the same TOUCH_DOWN and TOUCH_UP types as the
        // first finger; the pointer id is what tells fingers apart.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                type = TouchEventData.Type.TOUCH_DOWN;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                type = TouchEventData.Type.TOUCH_DOWN;
                break;
            case MotionEvent.ACTION_UP:
                type = TouchEventData.Type.TOUCH_UP;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                type = TouchEventData.Type.TOUCH_UP;
                break;
            case MotionEvent.ACTION_MOVE:
                type = TouchEventData.Type.MOVE;
                break;
            default:
                LogUtil.d("Unhandled action %s", getActionName(action));
                type = TouchEventData.Type.UNDEFINED;
        }

        // The casts truncate toward zero, so 120.7 becomes 120 and -0.4 becomes 0.
        TouchEventData touchEventData = new TouchEventData((int)x, (int)y, Integer.toString(identifier), type, gestureId.toString());
        SessionEvent<TouchEventData> sessionEvent = new SessionEvent<>(touchEventData, new Date().getTime());
        storage.publishSessionEvent(sessionGroupId, sessionId, sessionEvent);
    }

    /**
     * Publishes a placeholder with zero coordinates and empty ids, giving a timestamped marker
     * with no position; it needs no open gesture.
     */
    public void logMaskedTouch() {

        TouchEventData touchEventData = new TouchEventData(0, 0, "", TouchEventData.Type.TOUCH_MASKED, "");
        SessionEvent<TouchEventData> sessionEvent = new SessionEvent<>(touchEventData, new Date().getTime());
        storage.publishSessionEvent(sessionGroupId, sessionId, sessionEvent);
    }

    /**
     * Readable names for the log; any other action prints as its number.
     */
    private String getActionName(final int action) {
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                return "ACTION_DOWN";
            case MotionEvent.ACTION_UP:
                return "ACTION_UP";
            case MotionEvent.ACTION_MOVE:
                return "ACTION_MOVE";
            case MotionEvent.ACTION_POINTER_DOWN:
                return "ACTION_POINTER_DOWN";
            case MotionEvent.ACTION_POINTER_UP:
                return "ACTION_POINTER_UP";
        }
        return Integer.toString(action);
    }
}
