package com.mitetia.mobileReplay.data;

/**
 * Provides functionality to handle mobile data monitoring and reporting.
 */
public interface BandwidthMonitor {
    /**
     * Mobile data usage cap, in megabytes; willExceedMobileDataLimit converts its byte estimates
     * before comparing them against it.
     */
    public static final float DATA_USAGE_CAP = 20f;

    /**
     * Based on the size of a given task, indicates whether it will exceed the mobile data
     * usage limit.
     *
     * @param byteEstimate the estimated bytes for the queued task
     */
    boolean willExceedMobileDataLimit(long byteEstimate);

    /**
     * Begins logging mobile data.
     */
    void startMobileDataLogging();

    /**
     * Stops data logging and performs activities to clean up resources used.
     */
    void stopMobileDataLogging();

}
