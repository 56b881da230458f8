/*
 * Runs the scheduled capture strategies in real time on their own executor, counting calls of the
 * capture callback across Thread.sleep windows. The stub StrategyContext keeps the rate and touch
 * listeners the strategies register. The tests use them to fire rate changes and touches directly,
 * before start and after stop.
 */
package com.mitetia.mobileReplay.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.mitetia.sdk.HostAppTestCase;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

/** The scheduled strategies capture only between startCapture and stopCapture. */
public class CaptureStrategyTest extends HostAppTestCase {

    /**
     * Incremented on the executor's thread and read from the test thread, hence atomic.
     */
    private final AtomicInteger captures = new AtomicInteger();
    private ScheduledCaptureRateChangeListener rateListener;
    private View.OnTouchListener touchListener;

    /** Rates of 50 ms (20 ms in touch); the strategy under test registers its listeners here. */
    private final ScheduledHandsOnCaptureStrategy.StrategyContext context = new ScheduledHandsOnCaptureStrategy.StrategyContext() {
        public int getInTouchCaptureRate() {
            return 20;
        }

        public int getCaptureRate() {
            return 50;
        }

        public void setCaptureRateChangeListener(ScheduledCaptureRateChangeListener observer) {
            rateListener = observer;
        }

        public void setTouchEventListener(View.OnTouchListener listener) {
            touchListener = listener;
        }

        public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        }
    };

    private int capturesWithin(long millis) throws InterruptedException {
        int before = captures.get();
        Thread.sleep(millis);
        return captures.get() - before;
    }

    @Test
    public void aRateChangeSchedulesNoCaptureBeforeStartOrAfterStop() throws Exception {
        // The constructor has registered the rate listener with the stub, as the next line fires
        // it before any start.
        ScheduledCaptureStrategy strategy = new ScheduledCaptureStrategy(captures::incrementAndGet, context, null);
        rateListener.onCaptureRateChanged(20);
        // A rate change alone schedules no capture.
        assertEquals(0, capturesWithin(300));
        strategy.startCapture();
        assertTrue(capturesWithin(300) > 0);
        strategy.stopCapture();
        Thread.sleep(50); // a run under way may still count
        rateListener.onCaptureRateChanged(20);
        assertEquals(0, capturesWithin(300));
        // Stops the executor's thread so it does not outlive the test.
        strategy.executor.shutdownNow();
    }

    @Test
    public void theHandsOnStrategyNeitherCapturesNorReschedulesOnATouchOrRateChangeAfterStop() throws Exception {
        // The stub serves as both contexts the hands-on strategy takes.
        ScheduledHandsOnCaptureStrategy strategy = new ScheduledHandsOnCaptureStrategy(captures::incrementAndGet, context, context, null);
        strategy.startCapture();
        assertTrue(capturesWithin(300) > 0);
        strategy.stopCapture();
        Thread.sleep(50);
        // A touch down and a rate change both arrive after stop, and neither may lead to a capture
        // in the next 300 ms.
        touchListener.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        rateListener.onCaptureRateChanged(20);
        assertEquals(0, capturesWithin(300));
        strategy.executor.shutdownNow();
    }
}
