/*
 * The recorder is built with a capture state proxy that starts in PendingCaptureState. attach
 * registers orientation sensors and hands the activity to the proxy, which then calls back
 * requestReady and startRecording. requestCapture asks the proxy for a frame, and captureView
 * posts a ViewCaptureRunnable to the main thread. That runnable's result passes through the
 * five-argument onViewCaptured to the proxy and then to the six-argument onViewCaptured, which
 * saves the frame and queues its jobs. Events are kept per session in a map guarded by this
 * object's lock until takeEvents removes them.
 */
package com.mitetia.mobileReplay.recorder;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;

import com.mitetia.mobileReplay.data.SessionRepository;
import com.mitetia.mobileReplay.domain.DeviceRotationEventData;
import com.mitetia.mobileReplay.domain.PageChangeEventData;
import com.mitetia.mobileReplay.domain.SessionEvent;
import com.mitetia.mobileReplay.domain.SessionEvents;
import com.mitetia.mobileReplay.imageDiff.DefaultDiffingParamStrategy;
import com.mitetia.mobileReplay.imageDiff.DiffingParamStrategy;
import com.mitetia.mobileReplay.interfaceActivity.InterfaceActivityHandler;
import com.mitetia.mobileReplay.jobQueue.DeleteImageJob;
import com.mitetia.mobileReplay.jobQueue.ImageDiffJob;
import com.mitetia.mobileReplay.jobQueue.ImageJob;
import com.mitetia.mobileReplay.jobQueue.JobQueueService;
import com.mitetia.mobileReplay.perfLog.OperationTimer;
import com.mitetia.mobileReplay.perfLog.OperationType;
import com.mitetia.mobileReplay.touchTracking.EventStorage;
import com.mitetia.mobileReplay.touchTracking.TouchHandler;
import com.mitetia.mobileReplay.visualizer.MaskingVisualizationController;
import com.mitetia.sdk.instrumentation.ForeSeeScrollListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Records the attached activity: the capture state machine (through ThreadSafeCaptureStateProxy)
 * decides when frames are taken, a LayoutAwareCaptureStrategy over a HierarchyWalker schedules
 * them, and each frame is masked, scaled, saved and handed to the job queue for diffing. It is
 * also the sink of the session's touch, orientation, rotation and page events.
 */
public class ScreenRecorder implements ScreenRecorderContext, CaptureStrategyContext,
        ScheduledTouchSensitiveCaptureStrategy.StrategyContext, ViewCaptureRunnable.Callback,
        ViewCaptureRunnable.ViewCaptureRunnableContext, EventStorage, EventPublisher {

    /** Default time between frames, in ms. */
    public static final int DEFAULT_CAPTURE_RATE = 500;
    /** Minimum time between two recorded moves of a gesture, in ms. */
    private static final int TOUCH_SAMPLING_INTERVAL = 50;

    /**
     * Told by the recorder about storage while saving frames; called off the UI thread.
     */
    public interface StorageListener {
        /**
         * Called when the repository refuses to start the session, and the frame is dropped.
         */
        void onStorageExceeded();

        /**
         * Called when saving a frame throws, outside the recorder's lock.
         */
        void onStorageError(String sessionGroupId, String sessionId);
    }

    private final Application application;
    private final SessionRepository repository;
    private final JobQueueService jobQueue;
    /**
     * A ratio of 1 keeps full size. For example, 0.5 turns a 1080x1920 capture into a 540x960
     * frame.
     */
    private final float downSampleRatio;
    private final WindowManager windowManager;
    private final MaskingPolicy maskingPolicy;
    private final DiffingParamStrategy diffingParams;
    /**
     * Every capture state change and every capture request goes through this proxy.
     */
    private final ThreadSafeCaptureStateProxy proxy;
    private final TouchHandler touchHandler;
    private final InterfaceActivityHandler activityHandler = new InterfaceActivityHandler();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint maskPaint = new Paint();
    private StorageListener storageListener;

    /**
     * These fields are volatile so that capture and sensor callbacks on other threads see the
     * latest ids without taking the lock.
     */
    private volatile String sessionGroupId;
    private volatile String sessionId;
    private SessionEvents events = new SessionEvents();
    /**
     * The activity is held weakly, so a destroyed activity can be collected. Once it is, get()
     * returns null and the capture paths stop.
     */
    private volatile WeakReference<Activity> activity = new WeakReference<Activity>(null);
    private volatile String pageName;
    private HierarchyWalker walker;
    private LayoutAwareCaptureStrategy strategy;
    /**
     * Only the latest capture and its callback are kept. A newer captureView replaces both, and
     * cancelCapture reaches only the latest.
     */
    private ViewCaptureRunnable pendingCapture;
    private CaptureViewCallback pendingCallback;
    private FsOrientationEventListener orientationListener;
    /**
     * This is cleared by setSession, so the first rotation of each session is always published.
     */
    private DeviceRotationEventData lastRotation;
    /**
     * These hold the name and session of the last saved frame. The next frame of the same session
     * is diffed against it.
     */
    private String lastImageName;
    private String lastImageSessionId;
    private volatile int captureRate = DEFAULT_CAPTURE_RATE;
    private ScheduledCaptureRateChangeListener rateListener;
    private volatile boolean perfLogging;
    private volatile boolean maskingDebug;

    public ScreenRecorder(Application application, SessionRepository repository, JobQueueService jobQueue,
                          float downSampleRatio, WindowManager windowManager, MaskingPolicy maskingPolicy) {
        this.application = application;
        this.repository = repository;
        this.jobQueue = jobQueue;
        this.downSampleRatio = downSampleRatio;
        this.windowManager = windowManager;
        this.maskingPolicy = maskingPolicy;
        this.diffingParams = new DefaultDiffingParamStrategy(windowManager);
        // The touch handler starts without session ids and records moves at most once per
        // TOUCH_SAMPLING_INTERVAL.
        this.touchHandler = new TouchHandler(null, null, TOUCH_SAMPLING_INTERVAL, this);
        this.proxy = new ThreadSafeCaptureStateProxy(new PendingCaptureState(), this, false);
        maskPaint.setColor(Color.BLACK);
        maskPaint.setStyle(Paint.Style.FILL);
    }

    public void setStorageListener(StorageListener storageListener) {
        this.storageListener = storageListener;
    }

    public void setPerfLogging(boolean perfLogging) {
        this.perfLogging = perfLogging;
    }

    public void setMaskingDebugEnabled(boolean maskingDebug) {
        this.maskingDebug = maskingDebug;
    }

    /**
     * Events, frames and touches from now on belong to this session.
     */
    public synchronized void setSession(String sessionGroupId, String sessionId) {
        this.sessionGroupId = sessionGroupId;
        this.sessionId = sessionId;
        // The touch handler is switched to the new session here. The orientation listener keeps
        // the ids it had at attach until the next attach.
        touchHandler.updateSessionIDs(sessionGroupId, sessionId);
        lastRotation = null;
    }

    /**
     * Removes and returns the events collected for the session.
     */
    public synchronized SessionEvents takeEvents(String groupId, String sessionId) {
        SessionEvents taken = new SessionEvents();
        // The copy and the removal happen under the same lock as publishSessionEvent, so no event
        // can be added between them and lost.
        taken.setEvents(groupId, sessionId, new ArrayList<SessionEvent>(events.getEvents(groupId, sessionId)));
        events.getEventsMap().remove(events.getKeyForSession(groupId, sessionId));
        return taken;
    }

    public void attach(Activity inputActivity) {
        activity = new WeakReference<Activity>(inputActivity);
        // The page name is the activity's class name. publishPageEvent reports this name, not
        // names given to logPageChange.
        pageName = inputActivity.getClass().getName();
        // The sensors are registered before the proxy attaches, and the listener takes the session
        // ids current at this moment.
        registerOrientationListener();
        proxy.attachActivity(inputActivity);
    }

    public void detach() {
        // The proxy is detached first so it stops driving captures. The strategy is then stopped
        // on the UI thread, at once if already there, otherwise later.
        proxy.detachActivity();
        unregisterOrientationListener();
        activity = new WeakReference<Activity>(null);
        runOnUiThread(new Runnable() {
            public void run() {
                stopStrategy();
            }
        });
    }

    public boolean isAttached() {
        return activity.get() != null;
    }

    public Activity getActivity() {
        return activity.get();
    }

    public void onInterfaceActivity() {
        // A local copy is taken because stopStrategy can null the field on the UI thread.
        LayoutAwareCaptureStrategy current = strategy;
        if (current != null) current.onInterfaceActivity();
    }

    public void onFragmentViewCreated(View view) {
        if (strategy != null) walker.fragmentViewCreated(view);
    }

    /**
     * A page named by the app; the page of the attached activity stays its class name.
     */
    public void logPageChange(String name) {
        // This uses the current ids. With no session set, publishSessionEvent drops the event.
        publishSessionEvent(sessionGroupId, sessionId, new SessionEvent<PageChangeEventData>(new PageChangeEventData(name), new Date().getTime()));
    }

    public void setCaptureRate(int millis) {
        captureRate = millis;
        // The rate is stored for getCaptureRate and pushed to the strategy's listener if one is
        // registered. stopStrategy clears that listener.
        ScheduledCaptureRateChangeListener listener = rateListener;
        if (listener != null) listener.onCaptureRateChanged(millis);
    }

    public void resetCaptureRate() {
        setCaptureRate(DEFAULT_CAPTURE_RATE);
    }

    // ScreenRecorderContext

    @Override
    public Void requestReady(final Activity readyActivity) {
        mainHandler.post(new Runnable() {
            public void run() {
                // The callback gives up if another activity was attached in the meantime.
                if (activity.get() != readyActivity) return;
                View root = readyActivity.getWindow().getDecorView();
                if (root.getWidth() > 0 && root.getHeight() > 0) {
                    proxy.onReady();
                } else {
                    // The check repeats every 100 ms until the decor view has a nonzero size. A
                    // first layout after 250 ms is seen on roughly the third retry.
                    mainHandler.postDelayed(this, 100);
                }
            }
        });
        return null;
    }

    @Override
    public Void startRecording() {
        Activity current = activity.get();
        if (current == null) return null;
        View root = current.getWindow().getDecorView();
        // Any strategy from an earlier start is stopped before a new one is made.
        stopStrategy();
        if (walker == null) {
            // The walker is built once, with the first root it sees, and is reused after that.
            // Later starts give only the new strategy the new root.
            walker = new HierarchyWalker(root, touchHandler, activityHandler, maskingPolicy);
        }
        strategy = new LayoutAwareCaptureStrategy(this, this, walker);
        strategy.setRootView(root);
        // The hierarchy is walked before capture starts, so the first frame has the walker's
        // state.
        walker.walk();
        strategy.startCapture();
        Log.d("FORESEE_CAPTURE", String.format("Recording %s", pageName));
        return null;
    }

    @Override
    public boolean captureView(View view, CaptureViewCallback callback) {
        HierarchyWalker currentWalker = walker;
        // A missing walker or a zero-size view gives false, and nothing is posted.
        if (currentWalker == null || view == null || view.getWidth() <= 0 || view.getHeight() <= 0) return false;
        Bitmap bmp;
        try {
            // ARGB_8888 takes 4 bytes per pixel, which is about 8.3 MB for 1080x1920. Running out
            // of memory gives false instead of a crash.
            bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            Log.e("FORESEE_CAPTURE", "No memory for a frame");
            return false;
        }
        pendingCallback = callback;
        pendingCapture = new ViewCaptureRunnable(sessionGroupId, sessionId, view, bmp, currentWalker, this, this);
        // The view is drawn into the bitmap on the main thread, where the runnable runs.
        mainHandler.post(pendingCapture);
        return true;
    }

    @Override
    public void cancelCapture() {
        ViewCaptureRunnable capture = pendingCapture;
        if (capture != null) capture.cancel();
    }

    @Override
    public void onViewCaptured(String groupId, String capturedSessionId, Bitmap bmp, long captureTime, MaskSet maskSet, View rootView) {
        HierarchyWalker currentWalker = walker;
        if (bmp == null || maskSet == null || groupId == null || capturedSessionId == null || currentWalker == null) return;
        for (Rect rect : maskSet.getWebMasks()) {
            if (WebViewMask.SKIP_MASK.equals(rect)) return; // a WebView's masks are not known yet
        }
        // If the repository refuses, the frame is dropped before any drawing or saving.
        if (!repository.requestSessionStart(false)) {
            storageListener.onStorageExceeded();
            return;
        }
        Canvas canvas = new Canvas(bmp);
        // The masks are painted black on the full-size bitmap before scaling, so masked pixels
        // never reach the saved frame.
        currentWalker.applyRects(canvas, maskSet.getNativeMasks(), maskPaint);
        currentWalker.applyRects(canvas, maskSet.getWebMasks(), maskPaint);
        Bitmap frame = bmp;
        if (downSampleRatio != 1f) {
            // For example, a width of 1080 at 0.3 gives 324. A width of 1 at 0.3 rounds to 0, and
            // the max turns that into 1.
            frame = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * downSampleRatio)),
                    Math.max(1, Math.round(bmp.getHeight() * downSampleRatio)), true);
        }
        // The file name is the capture time in ms, so a capture time of 12345 gives "12345.jpg".
        String imageName = captureTime + ".jpg";
        RuntimeException saveError = null;
        synchronized (this) {
            // A frame still on its way when its session ended or was aborted is dropped: nothing of
            // the session may be written after the session manager has packaged or deleted it.
            if (!capturedSessionId.equals(sessionId)) return;
            try {
                repository.saveImage(groupId, capturedSessionId, frame, imageName);
            } catch (RuntimeException e) {
                saveError = e;
            }
            if (saveError == null) {
                if (lastImageName == null || !capturedSessionId.equals(lastImageSessionId)) {
                    // The first frame of a session is queued whole.
                    jobQueue.enqueueJob(new ImageJob(groupId, capturedSessionId, imageName, downSampleRatio));
                } else {
                    // Each later frame is diffed against the previous one, and the previous frame
                    // is then deleted. The single-thread queue runs the diff before the delete.
                    jobQueue.enqueueJob(new ImageDiffJob(groupId, capturedSessionId, lastImageName, imageName, downSampleRatio,
                            diffingParams.getTolerance(), diffingParams.getDiffRegionSize()));
                    jobQueue.enqueueJob(new DeleteImageJob(groupId, capturedSessionId, lastImageName));
                }
                // These fields are updated only after a successful save, so after a failure the
                // next diff still uses the last saved frame.
                lastImageName = imageName;
                lastImageSessionId = capturedSessionId;
            }
        }
        if (saveError != null) {
            Log.e("FORESEE_DATA_CAPS", "Could not save frame " + imageName, saveError);
            storageListener.onStorageError(groupId, capturedSessionId); // outside the lock: it takes the session manager's
            return;
        }
        // The debug view shows the frame as saved, that is, masked and scaled.
        if (maskingDebug) showMaskedFrame(frame);
    }

    @Override
    public void onOrientationCaptured(String groupId, String capturedSessionId, SessionEvent<DeviceRotationEventData> event) {
        DeviceRotationEventData rotation = (DeviceRotationEventData) event.getEventData().getData();
        synchronized (this) {
            // Repeated identical rotations are dropped. The check is made under the lock, and
            // publishing happens after it.
            if (rotation.equals(lastRotation)) return;
            lastRotation = rotation;
        }
        publishSessionEvent(groupId, capturedSessionId, event);
    }

    @Override
    public boolean recordPageChange(long pageStartTime) {
        publishPageEvent(sessionGroupId, sessionId, pageStartTime);
        // This always reports success.
        return true;
    }

    // CaptureStrategyContext and its StrategyContext

    @Override
    public void requestCapture() {
        Activity current = activity.get();
        // Nothing is requested without an activity or a session.
        if (current == null || sessionId == null) return;
        // The timer exists only with perf logging on. It ends and posts in the callback that the
        // five-argument onViewCaptured calls.
        final OperationTimer timer = perfLogging ? new OperationTimer(OperationType.IMAGE_CAPTURE, sessionId) : null;
        if (timer != null) timer.start();
        proxy.requestCapture(current.getWindow().getDecorView(), new CaptureViewCallback() {
            public void onViewCaptured(long timestamp) {
                if (timer != null) {
                    timer.end();
                    timer.post(application);
                }
            }
        });
    }

    @Override
    public int getCaptureRate() {
        return captureRate;
    }

    @Override
    public void setCaptureRateChangeListener(ScheduledCaptureRateChangeListener observer) {
        // Only one listener is kept, and each call replaces the previous one.
        rateListener = observer;
    }

    @Override
    public void setTouchEventListener(View.OnTouchListener touchEventListener) {
        // stopStrategy removes the strategy's touch listener again.
        touchHandler.addTouchListener(touchEventListener);
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener scrollListener) {
        activityHandler.addOnScrollListener(scrollListener);
        if (scrollListener instanceof ForeSeeScrollListener) {
            activityHandler.setForeSeeScrollListener((ForeSeeScrollListener) scrollListener);
        }
    }

    // ViewCaptureRunnable.Callback and its context

    @Override
    public void onViewCaptured(String groupId, String capturedSessionId, Bitmap bmp, long timestamp, MaskSet masks) {
        // The pending callback fires first. The proxy then gets the current decor view, which is
        // null if the activity has gone.
        CaptureViewCallback callback = pendingCallback;
        if (callback != null) callback.onViewCaptured(timestamp);
        Activity current = activity.get();
        proxy.onViewCaptured(groupId, capturedSessionId, bmp, timestamp, masks, current == null ? null : current.getWindow().getDecorView());
    }

    @Override
    public void onCaptureAborted() {
        proxy.onViewCaptureAborted();
    }

    @Override
    public int getRotation() {
        return windowManager.getDefaultDisplay().getRotation();
    }

    @Override
    public Point getDisplayDimensions() {
        Point size = new Point();
        // getSize gives the app's usable display size, which can leave out the system bars.
        windowManager.getDefaultDisplay().getSize(size);
        return size;
    }

    // EventStorage and EventPublisher

    @Override
    public synchronized void publishSessionEvent(String groupId, String eventSessionId, SessionEvent sessionEvent) {
        // Events without a group or session are dropped, and the rest go into that session's list.
        if (groupId == null || eventSessionId == null) return;
        events.getEvents(groupId, eventSessionId).add(sessionEvent);
    }

    @Override
    public void publishPageEvent(String eventSource, String eventSessionId, long pageStartTime) {
        publishSessionEvent(eventSource, eventSessionId, new SessionEvent<PageChangeEventData>(new PageChangeEventData(pageName), pageStartTime));
    }

    @Override
    public void publishPageEvent(String eventSource) {
        // The given source is used as the group, with the current session and the current time.
        publishPageEvent(eventSource, sessionId, new Date().getTime());
    }

    private void showMaskedFrame(final Bitmap frame) {
        final Activity current = activity.get();
        if (current == null) return;
        // The overlay is set on the main thread, since the frame is saved off it.
        mainHandler.post(new Runnable() {
            public void run() {
                MaskingVisualizationController.sharedController(current).setMaskImage(current, frame);
            }
        });
    }

    /**
     * Stops the strategy of the last attach and removes the walker's listeners. UI thread only.
     */
    private void stopStrategy() {
        LayoutAwareCaptureStrategy old = strategy;
        // The field is cleared first, so readers such as onInterfaceActivity see no strategy while
        // the old one is torn down.
        strategy = null;
        if (old != null) {
            old.stopCapture();
            old.onDetach();
            old.detach();
            old.executor.shutdown();
            old.queuedWalkRequestTimer.cancel();
            touchHandler.removeTouchListener(old);
            activityHandler.removeOnScrollListener(old);
            activityHandler.setForeSeeScrollListener(null);
            // The rate listener belonged to the old strategy. The walker is cleaned up but kept
            // for the next start.
            rateListener = null;
            if (walker != null) walker.cleanUp();
        }
    }

    private void registerOrientationListener() {
        // The old listener is removed first, so only one orientation listener is registered at a
        // time.
        unregisterOrientationListener();
        SensorManager sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) return;
        orientationListener = new FsOrientationEventListener(sessionGroupId, sessionId, this);
        List<Sensor> sensors = new ArrayList<Sensor>();
        sensors.add(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
        sensors.add(sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
        for (Sensor sensor : sensors) {
            // getDefaultSensor returns null on devices that lack the sensor, and such sensors are
            // skipped.
            if (sensor != null) sensorManager.registerListener(orientationListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    private void unregisterOrientationListener() {
        if (orientationListener != null) {
            SensorManager sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) sensorManager.unregisterListener(orientationListener);
            orientationListener = null;
        }
    }

    private void runOnUiThread(Runnable runnable) {
        // On the main thread the runnable runs inline. From any other thread it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
