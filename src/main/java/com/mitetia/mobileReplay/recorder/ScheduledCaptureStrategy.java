package com.mitetia.mobileReplay.recorder;

import android.util.Log;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This strategy requests a capture every {captureRate} ms.
 */
class ScheduledCaptureStrategy extends CaptureStrategy implements ScheduledCaptureRateChangeListener {
	interface StrategyContext {
		/**
		 * @return The rate in ms at which we should capture views
		 */
		int getCaptureRate();
		/**
		 * Subscribe the observer to changes in the capture rate.
		 * The {@link ScheduledCaptureRateChangeListener#onCaptureRateChanged} should be called every time the capture rate is changed
		 * @param observer the observer to add
		 */
		void setCaptureRateChangeListener(ScheduledCaptureRateChangeListener observer);
	}

	/**
	 * A single thread runs both the captures and the rate changes, so rescheduling never overlaps
	 * a capture run.
	 */
	ScheduledThreadPoolExecutor executor = new ScheduledSingleThreadExecutor();
	private ScheduledFuture<?> scheduledFuture;
	private StrategyContext strategyContext;

	ScheduledCaptureStrategy(CaptureStrategyContext captureStrategyContext, StrategyContext strategyContext, HierarchyWalker walker) {
		super(captureStrategyContext, walker);
		this.strategyContext = strategyContext;
		this.strategyContext.setCaptureRateChangeListener(this);
	}

	@Override
	void startCapture(){
		Log.d("FORESEE_CAPTURE","Scheduling capture");
		scheduleCapture(strategyContext.getCaptureRate());
	}
	/**
	 * @param captureRateMs The rate, in ms, at which we will snapshot
	 */
	private synchronized void scheduleCapture(int captureRateMs){
		Runnable capture = new Runnable() {
			public void run() {
				context.requestCapture();
			}
		};

		// The previous schedule is cancelled without interrupting it, so a capture already running
		// finishes before the new rate takes over.
		if(scheduledFuture != null){
			scheduledFuture.cancel(false);
		}
		// The first capture runs at once with delay 0. A rate of 0 or less makes
		// scheduleAtFixedRate throw IllegalArgumentException.
		scheduledFuture = executor.scheduleAtFixedRate(capture, 0, captureRateMs, TimeUnit.MILLISECONDS);
		Log.d("FORESEE_CAPTURE", String.format("Updating capture rate to %d", captureRateMs));
	}
	@Override
	synchronized void stopCapture(){
		Log.d("FORESEE_CAPTURE","Stopping scheduled capture");
		if(scheduledFuture != null) {
			// Unlike a reschedule, stopping interrupts a capture that is already running.
			scheduledFuture.cancel(true);
		}
	}

	@Override
	void onInterfaceActivity() {
		//interface activity doesn't affect scheduled capture
	}
	@Override
	void onDetach(){

	}
	public void onCaptureRateChanged(final int captureRate){
		// Rescheduling is handed to the executor thread; a strategy that was never started, or was
		// stopped, keeps no schedule.
		executor.execute(new Runnable() {
			public void run() {
				synchronized (ScheduledCaptureStrategy.this) {
					if (scheduledFuture == null || scheduledFuture.isCancelled()) return;
					Log.d("FORESEE_CAPTURE", String.format("Updating capture rate to %d", captureRate));
					scheduleCapture(captureRate);
				}
			}
		});
	}
}
