/*
 * Draws one View into a caller-supplied Bitmap and reports the outcome through a Callback. run()
 * holds the view only weakly and first checks for cancellation. It then builds a
 * device-orientation event from the context's rotation and display size. It draws only when the
 * view and the bitmap match in both dimensions and the bitmap's shape agrees with the display's
 * orientation. Masks from the HierarchyWalker are read before and after drawing, and the frame is
 * kept only if both reads agree. Results go to the Callback through small SequentialAsyncTask
 * subclasses whose doInBackground makes the call.
 */
package com.mitetia.mobileReplay.recorder;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.mitetia.mobileReplay.domain.DeviceRotationEventData;
import com.mitetia.mobileReplay.domain.SessionEvent;
import com.mitetia.mobileReplay.tasks.SequentialAsyncTask;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * Draw the view onto a Bitmap, and provide it to the callback once drawn
 */
public class ViewCaptureRunnable implements Runnable {

    /**
     * Weak so that a queued capture does not keep a detached view alive; if it has been collected,
     * run only logs and the callback hears nothing.
     */
    private WeakReference<View> weakView;
    /**
     * Drawn into directly; its size decides whether a capture is allowed at all.
     */
    private Bitmap bmp;
    /**
     * Checked once before drawing starts; cancel() after that point does not stop this run.
     */
    private boolean cancelled = false;
    protected String sessionGroupId;
    protected String sessionId;
    private ViewCaptureRunnableContext ctx;
    private Callback callback;
    private final HierarchyWalker walker;

    public ViewCaptureRunnable(String inputSessionGroupId, String inputSessionId, View inputView, Bitmap inputBmp, HierarchyWalker inputWalker, Callback callback, ViewCaptureRunnableContext ctx) {
        this.callback = callback;
        this.weakView = new WeakReference<View>(inputView);
        this.walker = inputWalker;
        this.sessionGroupId = inputSessionGroupId;
        this.sessionId = inputSessionId;
        this.bmp = inputBmp;
        this.ctx = ctx;
    }

    @Override
    public void run(){
        // Taken before drawing, so the bitmap and the orientation event carry the same time.
        long timestamp = new Date().getTime();
        try{
            if(weakView.get() != null){
                if(!cancelled){
                    final View view = weakView.get();
                    Canvas bmpCanvas = new Canvas(bmp);
                    Point dimensions = ctx.getDisplayDimensions();
                    int rotation = ctx.getRotation();

                    final SessionEvent deviceOrientationEvent = createOrientationEvent(timestamp, dimensions.x, dimensions.y, rotation);
                    boolean success = false;
                    int orientationByResolution = getOrientationAccordingToScreenDimensions();
                    MaskSet maskRects = walker.getMasks();
                    // Example: a 1080x1920 view, a 1080x1920 bitmap and a 1080x1920 display pass;
                    // the same bitmap with a 1920x1080 display fails the orientation check.
                    if(isCaptureAllowed(view, bmpCanvas, orientationByResolution, deviceOrientationEvent, maskRects)){
                        view.draw(bmpCanvas);
                        // The masks are read again after drawing; if they changed during the draw,
                        // the drawn frame may not line up with either set, so it is dropped as a
                        // failed capture.
                        MaskSet refreshedTextRectCache = walker.getMasks();
                        if (maskRects.sameAs(refreshedTextRectCache)) {
                            OnViewCapturedTask viewCapturedTask = new OnViewCapturedTask(this.sessionGroupId, this.sessionId, this.bmp, timestamp, callback, maskRects);
                            // The bitmap report is queued before the orientation report.
                            viewCapturedTask.execute();
                            OnOrientationCapturedTask capturedTask = new OnOrientationCapturedTask(this.sessionGroupId, this.sessionId, callback, deviceOrientationEvent);
                            capturedTask.execute();
                            success = true;
                        }
                    }
                    // Reached on a size or orientation mismatch or changed masks, each of which
                    // ends in onCaptureAborted.
                    if(!success){
                        OnCaptureAbortedTask abortedTask = new OnCaptureAbortedTask(callback);
                        abortedTask.execute();
                    }
                }else{
                    OnCaptureAbortedTask abortedTask = new OnCaptureAbortedTask(callback);
                    abortedTask.execute();
                }
            }else{
                Log.w("FORESEE_CAPTURE", "ViewCaptureRunnable - weak reference GC'd");
            }
        }catch (OutOfMemoryError e){
            Log.e("FORESEE_CAPTURE", "ViewCaptureRunnable - out of memory error");
            OnViewCapturedTask viewCapturedTask = new OnViewCapturedTask(this.sessionGroupId, this.sessionId, null, timestamp, callback, null);
            viewCapturedTask.execute();
        }
    }

    /**
     * All three checks must hold; the canvas has the bitmap's size, so the first two compare the
     * view to the bitmap.
     */
    private boolean isCaptureAllowed(View view, Canvas bmpCanvas, int orientationByResolution, SessionEvent deviceOrientationEvent, MaskSet maskRects) {
        return  isHeightSameAsBitmap(view, bmpCanvas) &&
                isWidthSameAsBitmap(view, bmpCanvas) &&
                doesOrientationMatchBitmap(orientationByResolution, this.bmp.getWidth(), this.bmp.getHeight());
    }

    private boolean isWidthSameAsBitmap(View view, Canvas bmpCanvas) {
        return view.getWidth() == bmpCanvas.getWidth();
    }

    private boolean isHeightSameAsBitmap(View view, Canvas bmpCanvas) {
        return view.getHeight() == bmpCanvas.getHeight();
    }

    /**
     * Compares the default display's width and height: a 1920x1080 display gives landscape, and a
     * square one gives portrait. A collected view gives ORIENTATION_UNDEFINED, which never matches
     * in doesOrientationMatchBitmap.
     */
    private int getOrientationAccordingToScreenDimensions() {
        if(this.weakView.get() != null){
            Context context = this.weakView.get().getContext();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int displayWidth = 0;
            int displayHeight = 0;
            // Display.getSize needs API 13; older devices use the older width and height getters.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
                Point displayDimens = new Point();
                windowManager.getDefaultDisplay().getSize(displayDimens);
                displayWidth = displayDimens.x;
                displayHeight = displayDimens.y;
            }else{
                displayWidth = windowManager.getDefaultDisplay().getWidth();
                displayHeight = windowManager.getDefaultDisplay().getHeight();
            }

            if (displayWidth > displayHeight){
                return Configuration.ORIENTATION_LANDSCAPE;
            } else {
                return Configuration.ORIENTATION_PORTRAIT;
            }
        }else{
            return Configuration.ORIENTATION_UNDEFINED;
        }
    }

    /**
     * A square bitmap matches neither branch, so it is never allowed; for example, 1000x1000 fails
     * even in portrait.
     */
    private boolean doesOrientationMatchBitmap(int orientationByResolution, int bmpWidth, int bmpHeight) {
        return (orientationByResolution == Configuration.ORIENTATION_PORTRAIT && bmpWidth < bmpHeight) || //determined by screen dimension
                (orientationByResolution == Configuration.ORIENTATION_LANDSCAPE && bmpHeight < bmpWidth); //determined by screen dimension
    }

    /**
     * This bit is used to calculate rotation based on device angle from 0 (portrait)
     * this data point will be sent as a SessionEvent<DeviceRotationEventData>
     */
    private static SessionEvent createOrientationEvent(long timestamp, int width, int height, int rotation) {
        // PORTRAIT is the default, so ROTATION_0 and any unrecognised value both map to it;
        // ROTATION_270, for instance, becomes LEFT.
        DeviceRotationEventData.RotationType type = DeviceRotationEventData.RotationType.PORTRAIT;
        switch(rotation){
            case Surface.ROTATION_90:
                type = DeviceRotationEventData.RotationType.RIGHT;
                break;
            case Surface.ROTATION_180:
                type = DeviceRotationEventData.RotationType.DOWN;
                break;
            case Surface.ROTATION_270:
                type = DeviceRotationEventData.RotationType.LEFT;
                break;
            default:
                break;
        }

        // The constructor takes height first and width last.
        DeviceRotationEventData orientationData = new DeviceRotationEventData(height, type, width);
        return new SessionEvent(orientationData, timestamp);
    }

    public void cancel() {
        this.cancelled = true;
    }

    /**
     * The callback runs from doInBackground with whatever bitmap and masks were given, including
     * nulls on the out-of-memory path.
     */
    public static class OnViewCapturedTask extends SequentialAsyncTask<Void> {

        private Callback callback;
        private final Bitmap bmp;
        private long timestamp;
        private MaskSet masks = null;
        private String sessionGroupId;
        private String sessionId;

        public OnViewCapturedTask(String inputSessionGroupId, String inputSessionId, Bitmap inputBmp, long timestamp, Callback inputCallback, MaskSet masks) {
            this.sessionGroupId = inputSessionGroupId;
            this.sessionId = inputSessionId;
            this.callback = inputCallback;
            this.bmp = inputBmp;
            this.timestamp = timestamp;
            this.masks = masks;
        }

        @Override
        protected void doInBackground(Void... nada) {
            callback.onViewCaptured(this.sessionGroupId, this.sessionId, this.bmp, this.timestamp, this.masks);
        }
    }

    public static class OnOrientationCapturedTask extends SequentialAsyncTask<Void> {

        private Callback callback;
        private String sessionGroupId;
        private String sessionId;
        private SessionEvent<DeviceRotationEventData> orientationEvent;

        public OnOrientationCapturedTask(String inputSessionGroupId, String inputSessionId, Callback callback, SessionEvent<DeviceRotationEventData> deviceOrientationEvent) {
            this.callback = callback;
            this.sessionGroupId = inputSessionGroupId;
            this.sessionId = inputSessionId;
            this.orientationEvent = deviceOrientationEvent;
        }

        @Override
        protected void doInBackground(Void... nada) {
            callback.onOrientationCaptured(sessionGroupId, sessionId, orientationEvent);
        }
    }

    public static class OnCaptureAbortedTask extends SequentialAsyncTask<Void> {

        private Callback callback;

        public OnCaptureAbortedTask(Callback callback) {
            this.callback = callback;
        }

        @Override
        protected void doInBackground(Void... nada) {
            callback.onCaptureAborted();
        }
    }

    /**
     * Supplies the rotation constant and display size recorded in the orientation event.
     */
    public interface ViewCaptureRunnableContext {
        public int getRotation();
        public Point getDisplayDimensions();
    }

    /**
     * For one run, a successful capture produces onViewCaptured followed by onOrientationCaptured.
     * A cancel or a failed check produces onCaptureAborted.
     */
    public interface Callback {
        public void onViewCaptured(String sessionGroupId, String sessionId, Bitmap bmp, long timestamp, MaskSet masks);
        public void onOrientationCaptured(String sessionGroupId, String sessionId, SessionEvent<DeviceRotationEventData> orientationEvent);
        public void onCaptureAborted();
    }
}
