/*
 * Base scheduled capture strategy that hands its behaviour to a replaceable state object. A
 * fixed-rate task on a single-thread executor asks the current state on each tick whether to
 * request a capture. Touches, scrolls and rate changes go to the same state, which may replace
 * itself through setState. Rate changes take effect by rescheduling the task.
 */
package com.mitetia.mobileReplay.recorder;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.mitetia.sdk.instrumentation.GlobalActivityListener;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ScheduledTouchSensitiveCaptureStrategy extends CaptureStrategy implements ScheduledCaptureRateChangeListener, GlobalActivityListener, View.OnTouchListener, ScheduledTouchSensitiveStateContext {
    /**
     * Supplies the capture rate and takes the listeners; subclasses set it in their constructors,
     * before startCapture or updateCaptureRate read from it.
     */
    protected StrategyContext scheduledTouchSensitiveStrategyContext;
    /**
     * Must be non-null before any callback or tick arrives, since every handler here dereferences
     * it.
     */
    protected ScheduledTouchSensitiveStrategyState state;

    protected ScheduledFuture<?> scheduledFuture;
    ScheduledThreadPoolExecutor executor = new ScheduledSingleThreadExecutor();

    ScheduledTouchSensitiveCaptureStrategy(CaptureStrategyContext context, HierarchyWalker walker) {
        super(context, walker);
    }

    @Override
    void onDetach() {

    }

    @Override
    void startCapture() {
        Log.d("FORESEE_STRATEGY", "Starting capture");
        scheduleCapture(scheduledTouchSensitiveStrategyContext.getCaptureRate());
    }

    /**
     * Replaces any earlier schedule: the old future is cancelled without interrupting a running
     * tick, then the new task runs at once and every rate milliseconds, e.g. rate 500 gives ticks
     * at 0, 500 and 1000 ms. A rate of zero or less makes scheduleAtFixedRate throw
     * IllegalArgumentException.
     */
    protected synchronized void scheduleCapture(final int rate) {
        // schedule the task that captures the screen
        Runnable captureTask = new Runnable() {
            public void run() {
                // let the current state decide if capture is allowed
                if (state.shouldAllowCapture()) {
                    context.requestCapture();
                }
            }
        };
        if (scheduledFuture != null) scheduledFuture.cancel(false);
        scheduledFuture = executor.scheduleAtFixedRate(captureTask, 0, rate, TimeUnit.MILLISECONDS);
        Log.d("FORESEE_STRATEGY", String.format("Scheduled capture at capture rate of %d", rate));
    }

    @Override
    synchronized void stopCapture() {
        Log.d("FORESEE_STRATEGY", "Stopping capture");
        // cancel(true) may interrupt a tick in progress, unlike the cancel(false) used when
        // rescheduling.
        if (scheduledFuture != null) scheduledFuture.cancel(true);
    }

    @Override
    public void onCaptureRateChanged(int captureRate) {
        state.onCaptureRateChanged(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        state.onTouch(view, motionEvent, this);
        // Returning false leaves the event unconsumed, so the view still handles the touch.
        return false;
    }

    @Override
    public void captureView() {
        // Requests a capture at once, outside the schedule and without asking shouldAllowCapture.
        context.requestCapture();
    }

    @Override
    public void setState(ScheduledTouchSensitiveStrategyState state) {
        // The log reads the old state's class, so setState needs a non-null current state.
        Log.w("FORESEE_STRATEGY", String.format("Entering %s from %s", state.getClass().getSimpleName(), this.state.getClass().getSimpleName()));
        this.state = state;
        // Called after the field is updated, so a timer started in onEnterState finds its state
        // already current.
        state.onEnterState();
    }

    @Override
    public void updateCaptureRate() {
        // The rate is read on the calling thread; rescheduling runs on the executor, queued behind
        // any tick in progress.
        final int captureRate = scheduledTouchSensitiveStrategyContext.getCaptureRate();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.v("FORESEE_STRATEGY", String.format("Updating capture rate to %d", captureRate));
                scheduleCapture(captureRate);
            }
        });
    }

    @Override
    public void applyInTouchCaptureRate() {
        // this strategy has no separate in-touch capture rate
    }

    /**
     * Allows the state to determine how they want to handle interface activity
     */
    @Override
    public void onInterfaceActivity() {
        state.onInterfaceActivity();
    }

    /**
     * Route all scroll events to the state's onInterfaceActivity
     */
    public void onScroll() {
        state.onInterfaceActivity();
    }

    public void onScrollChanged() {
        state.onInterfaceActivity();
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Every scroll callback, whatever its counts, reports interface activity.
        state.onInterfaceActivity();
    }

    /**
     * Contract for the strategy's states: setState calls onEnterState, shouldAllowCapture gates
     * each scheduled tick, and the other methods receive the forwarded events.
     */
    interface ScheduledTouchSensitiveStrategyState {
        void onTouch(View view, MotionEvent motionEvent, ScheduledTouchSensitiveStateContext ctx);

        void onCaptureRateChanged(ScheduledTouchSensitiveStateContext ctx);

        void onInterfaceActivity();

        void onDetach();

        void onLayoutChangeWhileWalkerBusy();

        void onEnterState();

        boolean shouldAllowCapture();
    }

    /**
     * Adds registration of touch and list scroll listeners to the scheduled capture context.
     */
    interface StrategyContext extends ScheduledCaptureStrategy.StrategyContext {
        public void setTouchEventListener(View.OnTouchListener touchEventListener);

        public void setOnScrollListener(AbsListView.OnScrollListener scrollListener);
    }
}
