package com.mitetia.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mitetia.example.ExampleActivity;
import com.mitetia.mobileReplay.RecordingContext;
import com.mitetia.mobileReplay.data.SessionRepository;
import com.mitetia.mobileReplay.jobQueue.DeleteImageJob;
import com.mitetia.mobileReplay.jobQueue.JobQueueService;
import com.mitetia.mobileReplay.tasks.SequentialAsyncTask;
import com.mitetia.mobileReplay.util.FsProperties;
import com.mitetia.sdk.events.TriggerEventObserver;
import com.mitetia.sdk.tracker.TrackingContext;
import com.mitetia.stubs.ReplayServiceStub;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import roboguice.RoboGuice;

/**
 * Runs a test inside the example host app, whose Application has already called ForeSee.start
 * from its configuration asset, with the replay stand-in listening at service.baseUrl.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostAppTestCase {

    protected static ReplayServiceStub replayService;
    protected static File received;
    protected Application app;

    @BeforeClass
    public static void startReplayService() throws Exception {
        // Once per class. The port comes from the SDK's service URL, so the SDK's client reaches
        // this service.
        restartReplayService();
    }

    /** (Re)starts the stand-in with the given "clientId:appVersion" blacklist entries. */
    protected static void restartReplayService(String... blacklist) throws Exception {
        // Stopped first so the port is free for the new instance.
        stopReplayService();
        // Each start gets a fresh folder, so a test sees only what this instance received.
        received = Files.createTempDirectory("replay-service").toFile();
        replayService = ReplayServiceStub.start(new URL(FsProperties.instance().getUrlBase()).getPort(), received, Arrays.asList(blacklist));
    }

    @AfterClass
    public static void stopReplayService() {
        if (replayService != null) {
            replayService.stop();
            // Cleared so that a second stop does nothing.
            replayService = null;
        }
    }

    @Before
    public void setUpHostApp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** The next test's application starts the SDK afresh. */
    @After
    public void resetSdk() throws Exception {
        // Without these resets the next test's Application start would find a facade and be
        // refused. restartSdk also calls this in the middle of a test.
        ForeSee.instance = null;
        setStatic(ForeSee.class, "config", null);
        setStatic(ForeSee.class, "skipPoolingCheckFlag", false);
        setStatic(ForeSee.class, "debugLogEnabledFlag", false);
        setStatic(ForeSee.class, "maskingDebugEnabledFlag", false);
        setStatic(RecordingContext.class, "instance", null);
        setStatic(TrackingContext.class, "instance", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Lets the app run for the given time, the main looper kept in step with the clock. */
    protected static void runFor(long millis) throws InterruptedException {
        // Steps of 50 ms: the real sleep lets background threads work while the main looper's
        // clock moves by the same amount. runFor(120) runs three steps, or 150 ms; runFor(0) runs
        // none.
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Lets the app run, then waits until the frames it took are saved and their jobs have run. */
    protected void settle(long millis) throws Exception {
        runFor(millis);
        final CountDownLatch frames = new CountDownLatch(1), done = new CountDownLatch(1);
        // The latch falls only when this task's turn comes on that thread.
        new SequentialAsyncTask<Void>() { // frames are saved on its thread
            @Override
            protected void doInBackground(Void... params) {
                frames.countDown();
            }
        }.execute();
        // Both waits are capped at 10 s, so a stuck thread fails the test instead of hanging it.
        assertTrue(frames.await(10, TimeUnit.SECONDS));
        // A job that does nothing but count down; it marks when the job queue reaches it.
        RoboGuice.getBaseApplicationInjector(app).getInstance(JobQueueService.class).enqueueJob(new DeleteImageJob() {
            @Override
            public void execute(Application application, SessionRepository repository) {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** Brings the example activity to the front, as the launcher would. */
    protected ActivityController<ExampleActivity> launch() {
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        // setup() does not give the window focus; this delivers the focus change a launched
        // activity receives.
        controller.windowFocusChanged(true);
        return controller;
    }

    /** Leaves the app and waits past the 2 s inactivity end. */
    protected void leave(ActivityController<ExampleActivity> controller) throws InterruptedException {
        controller.pause().stop();
        // 3500 ms passes the 2 s inactivity end with 1.5 s to spare for the work it starts.
        runFor(3500);
    }

    /** A touch event at the view's centre, dy pixels down, dispatched as the window would. */
    protected static void touch(View view, int action, int dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state. The point is in window
        // coordinates, matching dispatch through the root view.
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f + dy, 0);
        view.getRootView().dispatchTouchEvent(event);
        // The event goes back to the pool and must not be used after this.
        event.recycle();
    }

    /** A tracker observer that notes each invitation, survey and reactivation call as "method:surveyId". */
    protected static TriggerEventObserver observer(final List<String> calls) {
        return (TriggerEventObserver) Proxy.newProxyInstance(TriggerEventObserver.class.getClassLoader(),
                new Class<?>[]{TriggerEventObserver.class}, (proxy, method, args) -> {
                    // Activity lifecycle callbacks are left out. A call without arguments is noted
                    // by its name alone.
                    if (!method.getName().startsWith("onActivity")) {
                        calls.add(method.getName() + (args == null ? "" : ":" + args[0]));
                    }
                    return null;
                });
    }

    /** Every file under the given folder of the app's files dir (or the stand-in's folder). */
    protected static List<File> filesUnder(File dir) {
        List<File> files = new ArrayList<File>();
        // listFiles gives null for a missing folder, which yields an empty list. Folders
        // themselves are never listed.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) files.addAll(filesUnder(child));
                else files.add(child);
            }
        }
        return files;
    }

    protected File replayDir(String sub) {
        // All SDK files live under session_replay in the app's files dir.
        return new File(app.getFilesDir(), "session_replay/" + sub);
    }
}
