package com.mitetia.mobileReplay.data;

import android.app.Application;

import com.mitetia.mobileReplay.util.FsProperties;

/**
 * Provides functionality to handle storage capacity monitoring and reporting.
 */
public interface CapacityMonitor {

    /** default "absolute" storage limit, in megabytes */
    public static final float DEFAULT_STORAGE_LIMIT_ABSOLUTE = 80f;

    /** absolute storage limit, in megabytes */
    public static final float STORAGE_LIMIT_ABSOLUTE = FsProperties.instance().getStorageLimit();

    /** default minimum percentage of free space allowed on device */
    public static final float DEFAULT_MIN_FREE_SPACE_PERCENTAGE = 0.1f;

    /** minimum percentage of free space allowed on device */
    public static final float MIN_FREE_SPACE_PERCENTAGE = FsProperties.instance().getFreeSpaceLimit();

    /**
     * Based on the known storage limit constant, this function indicates whether the system has exceeded that limit.
     */
    boolean isCapacityExceededFast();

    /**
     * Accurately determines the capacity of the device and whether the system has exceeded the maximum percentage of free space.
     * This should only be called if a possible capacity limit has been reached.
     */
    boolean isCapacityExceededAccurate(Application app);

    /**
     * Sets the storage used for Recorder-related data. This should match the actual value as closely as
     * possible. It should be updated any time data is written to or removed from the file system.
     *
     * @param sizeInBytes the size of the data stored to disk specific to the Recorder
     */
    public void setStorageUsedEstimate(long sizeInBytes);

    /**
     * Adjusted the storage used by the Recorder by the specified size
     *
     * @param sizeInBytes the new size of the data stored to disk specific to the Recorder
     */
    void adjustUsedSpaceEstimate(long sizeInBytes);

}
