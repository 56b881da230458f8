package com.mitetia.mobileReplay.recorder;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/// This is a touch sensitive strategy that captures on a schedule and switches to a separate capture rate while the user is touching the screen
class ScheduledHandsOnCaptureStrategy extends ScheduledTouchSensitiveCaptureStrategy implements ScheduledCaptureRateChangeListener, View.OnTouchListener, ScheduledTouchSensitiveStateContext {
    /**
     * Supplies the in-touch capture rate; the inherited context supplies the regular rate and
     * listener registration.
     */
    private StrategyContext scheduledTouchStrategyContext;

    ScheduledHandsOnCaptureStrategy(CaptureStrategyContext context, ScheduledTouchSensitiveCaptureStrategy.StrategyContext scheduledTouchBasedContext, StrategyContext scheduledTouchStrategyContext, HierarchyWalker walker) {
        super(context, walker);
        this.state = new ScheduledHandsOnCaptureStopped(this);
        this.scheduledTouchSensitiveStrategyContext = scheduledTouchBasedContext;
        this.scheduledTouchStrategyContext = scheduledTouchStrategyContext;

        // Unlike the hands-off strategy, no scroll listener is registered, since these states
        // ignore interface activity.
        scheduledTouchSensitiveStrategyContext.setTouchEventListener(this);
        scheduledTouchSensitiveStrategyContext.setCaptureRateChangeListener(this);
    }

    @Override
    void startCapture() {
        // Capture starts in the out-of-touch state at the regular rate; the stopped state is the
        // initial value and the one stopCapture returns to.
        setState(new ScheduledHandsOnCaptureRunningOutOfTouch(this));
        super.startCapture();
    }

    @Override
    void stopCapture() {
        setState(new ScheduledHandsOnCaptureStopped(this));
        super.stopCapture();
    }

    /**
     * Reschedules capture at the in-touch capture rate
     * The base strategy does nothing here, that's why applyInTouchCaptureRate is overridden
     */
    @Override
    public void applyInTouchCaptureRate() {
        // Rescheduling is posted to the capture executor so it runs on the same single thread as
        // the capture task.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Log.v("FORESEE_STRATEGY", String.format("Updating capture rate to %d", scheduledTouchStrategyContext.getInTouchCaptureRate()));
                scheduleCapture(scheduledTouchStrategyContext.getInTouchCaptureRate());
            }
        });
    }

    /**
     * Active while a finger is down, capturing at the in-touch rate.
     */
    private static class ScheduledHandsOnCaptureRunningInTouch extends ScheduledTouchSensitiveStrategyBaseState {
        public ScheduledHandsOnCaptureRunningInTouch(ScheduledTouchSensitiveCaptureStrategy captureStrategy) {
            super(captureStrategy);
        }

        @Override
        public void onTouch(View view, MotionEvent motionEvent, ScheduledTouchSensitiveStateContext ctx) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_UP: {
                    // on release, capture once and fall back to the regular capture rate
                    Log.v("FORESEE_CAPTURE", "TouchDrivenCaptureStrategy: capturing view");
                    // Captures once on release, then switches state before restoring the rate so
                    // the next scheduled run already sees the new state.
                    ctx.captureView();
                    ctx.setState(new ScheduledHandsOnCaptureRunningOutOfTouch(this.captureStrategy));
                    ctx.updateCaptureRate();
                    break;
                }
            }
        }

        /**
         * Rate changes are ignored while touched; the regular rate is reapplied on release via
         * updateCaptureRate.
         */
        @Override
        public void onCaptureRateChanged(ScheduledTouchSensitiveStateContext ctx) {

        }

        @Override
        public void onInterfaceActivity() {
            // this strategy does not care about scroll events .. only touches
        }

        public void onDetach() {
            // nothing to do
        }

        @Override
        public boolean shouldAllowCapture() {
            return true;
        }
    }

    /**
     * Default running state with capture at the regular rate.
     */
    private static class ScheduledHandsOnCaptureRunningOutOfTouch extends ScheduledTouchSensitiveStrategyBaseState {
        public ScheduledHandsOnCaptureRunningOutOfTouch(ScheduledTouchSensitiveCaptureStrategy captureStrategy) {
            super(captureStrategy);
        }

        @Override
        public void onTouch(View view, MotionEvent motionEvent, ScheduledTouchSensitiveStateContext ctx) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    Log.v("FORESEE_CAPTURE", "TouchDrivenCaptureStrategy: capturing view");
                    // Captures immediately on press, before the faster in-touch schedule starts.
                    ctx.captureView();
                    ctx.setState(new ScheduledHandsOnCaptureRunningInTouch(this.captureStrategy));
                    ctx.applyInTouchCaptureRate();
                    break;
                }
            }
        }

        @Override
        public void onCaptureRateChanged(ScheduledTouchSensitiveStateContext ctx) {
            // apply the changed capture rate right away
            ctx.updateCaptureRate();
        }

        @Override
        public void onInterfaceActivity() {
            // this strategy does not care about scroll events .. only touches
        }

        public void onDetach() {
            // nothing to do
        }

        @Override
        public boolean shouldAllowCapture() {
            return true;
        }
    }

    /**
     * Initial state, and the one after stopCapture; ignores all input and blocks capture until
     * startCapture replaces it.
     */
    private static class ScheduledHandsOnCaptureStopped extends ScheduledTouchSensitiveStrategyBaseState {
        public ScheduledHandsOnCaptureStopped(ScheduledTouchSensitiveCaptureStrategy captureStrategy) {
            super(captureStrategy);
        }

        @Override
        public void onTouch(View view, MotionEvent motionEvent, ScheduledTouchSensitiveStateContext ctx) {

        }

        @Override
        public void onCaptureRateChanged(ScheduledTouchSensitiveStateContext ctx) {

        }

        @Override
        public void onInterfaceActivity() {
            // this strategy does not care about scroll events .. only touches
        }

        public void onDetach() {
            // nothing to do
        }

        @Override
        public boolean shouldAllowCapture() {
            return false;
        }
    }

    /**
     * Adds the in-touch rate, in milliseconds, to the scheduling context.
     */
    interface StrategyContext extends ScheduledTouchSensitiveCaptureStrategy.StrategyContext {
        public int getInTouchCaptureRate();
    }
}
