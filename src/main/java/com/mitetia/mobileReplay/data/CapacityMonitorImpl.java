/*
 * Keeps an in-memory byte count for the session_replay tree. The count is taken from disk at
 * construction, moved by callers as they write and delete files, and recounted by the accurate
 * check. The fast check compares it in whole megabytes with the absolute limit. The accurate check
 * also reports the limit passed when usable space falls below the minimum fraction of total space.
 */
package com.mitetia.mobileReplay.data;

import android.app.Application;

import com.google.inject.Inject;

import java.io.File;

/**
 * Tracks an estimate of the bytes stored under session_replay against the absolute storage limit;
 * the accurate check recounts them and also checks the device's free space.
 */
public class CapacityMonitorImpl implements CapacityMonitor {

    /**
     * Guarded by this object's lock, and may drift from disk between recounts.
     */
    private long storageUsed;

    @Inject
    public CapacityMonitorImpl(Application app) {
        storageUsed = FileSystemHelper.getStorageUsedForDirectory(new File(app.getFilesDir(), FileSystemConstants.ROOT_SESSION_REPLAY_DIR));
    }

    @Override
    public synchronized boolean isCapacityExceededFast() {
        return storageUsed / FileSystemConstants.BYTES_IN_MEGABYTE > STORAGE_LIMIT_ABSOLUTE;
    }

    @Override
    public boolean isCapacityExceededAccurate(Application app) {
        File filesDir = app.getFilesDir();
        // Replaces the estimate with a fresh count before either test, so the fast check below
        // uses current numbers.
        setStorageUsedEstimate(FileSystemHelper.getStorageUsedForDirectory(new File(filesDir, FileSystemConstants.ROOT_SESSION_REPLAY_DIR)));
        return isCapacityExceededFast() || filesDir.getUsableSpace() < filesDir.getTotalSpace() * MIN_FREE_SPACE_PERCENTAGE;
    }

    @Override
    public synchronized void setStorageUsedEstimate(long sizeInBytes) {
        storageUsed = sizeInBytes;
    }

    @Override
    public synchronized void adjustUsedSpaceEstimate(long sizeInBytes) {
        storageUsed += sizeInBytes;
    }
}
