package com.mitetia.mobileReplay.tasks;

import android.os.Process;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * {@link android.os.AsyncTask} API compatible, but with Sequential execution characteristics
 *
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class SequentialAsyncTask<Param>	
{
	private static final int KEEP_ALIVE = 10;
	private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
	private static final ThreadFactory threadFactory = new ThreadFactory() 
	{
		private final AtomicInteger count = new AtomicInteger(1);

		public Thread newThread(Runnable r) 
		{
			return new Thread(r, "SequentialAsyncTask #" + count.getAndIncrement());
		}
	};	

	// A single worker thread with an unbounded queue runs every task strictly in submission order,
	// across all instances, because the executor is static.
	private static ThreadPoolExecutor executor 
		= new ThreadPoolExecutor(1, 1, KEEP_ALIVE, TimeUnit.SECONDS,
				workQueue, threadFactory);

	// The status moves from PENDING to RUNNING on execute, and to FINISHED once the work is done.
	private volatile Status status = Status.PENDING;
	private WorkerRunnable<Param> worker;	
	private FutureTask future;
	
	public SequentialAsyncTask() 
	{
		// The parameters are read from the worker at run time, so they must be stored before the
		// future is queued.
		worker = new WorkerRunnable<Param>()
		{
			public Void call() throws Exception 
			{	
				// Match the priority used by AsyncTask
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				doInBackground(this.params);
				status = Status.FINISHED;
				
				return null;
			}
		};

		future = new FutureTask(worker);
	}

	public enum Status 
	{
		PENDING, RUNNING, FINISHED;
	}
	
	/**
	 * Perform the specified work asynchronously with a background thread
	 */
	public final void execute(Param... params)
	{
		// This operation is NOT thread safe, unlike AsyncTask
		if(status == Status.PENDING)
		{
			// An instance runs once: a second call throws, because a FutureTask cannot be run
			// again.
			status = Status.RUNNING;
			worker.params = params;
			executor.execute(future);
		}
		else
		{
			String message = "Cannot execute task: ";
			
			switch (status) 
			{
				case RUNNING:
					message += "the task is already running";
					break;
	
				case FINISHED:
					message += "the task is has already been executed";
					break;
					
				default:
					message += status;
					break;
			}

			throw new IllegalArgumentException(message);
		}
	}

	/**
	 * Cancel execution of the work
	 */
	public final boolean cancel(boolean mayInterruptIfRunning)
	{
		// Cancelling a future that is still queued stops it from running; with
		// mayInterruptIfRunning set to false, a task already running keeps going.
		return future.cancel(mayInterruptIfRunning);		
	}

	/**
	 * Perform the specified work
	 */	
	protected abstract void doInBackground(Param... params);

	/**
	 * Current status of the async task on it's background thread
	 */
	public final Status getStatus()
	{
		return status;
	}	
	
	private static abstract class WorkerRunnable<Params> implements Callable
	{
		Params[] params;
	}
}
