/*
 * Single entry point for handing a QueueableJob to a queue.
 */
package com.mitetia.mobileReplay.jobQueue;

public interface JobQueueService {

    public void enqueueJob(QueueableJob job);

}
