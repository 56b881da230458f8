/*
 * Counts the bytes this app's UID sends while mobile logging is on, and stores the count in
 * SharedPreferences so it survives new instances and restarts. START holds the transmit counter
 * from when logging began, and stopping adds the bytes sent since then into USED. The limit check
 * adds an estimate to that running total and compares it in whole megabytes with the cap.
 */
package com.mitetia.mobileReplay.data;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.os.Process;

import com.google.inject.Inject;

/**
 * Counts the bytes this app sends while mobile data logging is on (kept in SharedPreferences, so
 * every instance and every run shares the count), against DATA_USAGE_CAP in megabytes.
 */
public class BandwidthMonitorImpl implements BandwidthMonitor {

    private static final String USED = "mobileBytesUsed";
    private static final String START = "mobileLoggingStart";

    private final SharedPreferences prefs;

    @Inject
    public BandwidthMonitorImpl(Application app) {
        prefs = app.getSharedPreferences("mobileReplay.bandwidth", Context.MODE_PRIVATE);
    }

    private static long bytesSent() {
        // TrafficStats reports UNSUPPORTED (-1) when it has no counter, and this is clamped to
        // zero.
        return Math.max(0, TrafficStats.getUidTxBytes(Process.myUid()));
    }

    private synchronized long mobileBytesUsed() {
        long used = prefs.getLong(USED, 0);
        // While logging is on, the total is the stored total plus the bytes sent since START. For
        // example, with USED 1000, START 5000 and the counter now at 7000, the total is 3000. If
        // the counter is now below START, the new part counts as zero.
        return prefs.contains(START) ? used + Math.max(0, bytesSent() - prefs.getLong(START, 0)) : used;
    }

    @Override
    public boolean willExceedMobileDataLimit(long byteEstimate) {
        // Integer division drops the remainder, so the check trips only once the whole-megabyte
        // total passes the cap.
        return (mobileBytesUsed() + byteEstimate) / FileSystemConstants.BYTES_IN_MEGABYTE > DATA_USAGE_CAP;
    }

    @Override
    public synchronized void startMobileDataLogging() {
        // A second start keeps the first baseline, so nothing sent in between is counted twice or
        // lost.
        if (!prefs.contains(START)) {
            prefs.edit().putLong(START, bytesSent()).commit();
        }
    }

    @Override
    public synchronized void stopMobileDataLogging() {
        if (prefs.contains(START)) {
            // One commit both saves the total and ends logging, so USED and START change together.
            prefs.edit().putLong(USED, mobileBytesUsed()).remove(START).commit();
        }
    }
}
