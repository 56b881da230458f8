/*
 * enqueueJob returns at once, and the single worker then runs each job with the Application and
 * SessionRepository given at construction. The worker is a daemon thread, so it does not keep the
 * JVM from exiting, and jobs still queued at that point do not run.
 */
package com.mitetia.mobileReplay.jobQueue;

import android.app.Application;
import android.util.Log;

import com.google.inject.Inject;
import com.mitetia.mobileReplay.data.SessionRepository;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the queued jobs one at a time, in the order queued, on a background thread.
 */
public class JobQueueServiceImpl implements JobQueueService {

	private final Application application;
	private final SessionRepository sessionRepository;
	/**
	 * With a single thread, jobs never overlap. A job queued later can rely on the output of every
	 * job queued before it.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "FORESEE_JOB_QUEUE");
			thread.setDaemon(true);
			return thread;
		}
	});

	@Inject
	public JobQueueServiceImpl(Application application, SessionRepository sessionRepository) {
		this.application = application;
		this.sessionRepository = sessionRepository;
	}

	@Override
	public void enqueueJob(final QueueableJob job) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Log.d("FORESEE_JOB_QUEUE", String.format("Running %s %s", job.getShortDescription(), job.getDescription()));
				// Only RuntimeException is caught and logged, so a failing job does not stop the
				// jobs after it. An Error ends the worker thread, and the executor starts a new
				// thread for the next job.
				try {
					job.execute(application, sessionRepository);
				} catch (RuntimeException e) {
					Log.e("FORESEE_JOB_QUEUE", String.format("%s failed", job.getShortDescription()), e);
				}
			}
		});
	}
}
