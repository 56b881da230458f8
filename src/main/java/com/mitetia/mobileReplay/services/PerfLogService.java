package com.mitetia.mobileReplay.services;

import android.content.Intent;

import com.mitetia.mobileReplay.perfLog.PerfLogger;
import com.mitetia.mobileReplay.perfLog.PerfLoggerLogCatImpl;

/**
 * Receives the durations OperationTimer posts and writes them to the perf log.
 */
public class PerfLogService extends ReplayIntentService {

    /**
     * Defaults to writing through logcat.
     */
    private PerfLogger perfLogger = new PerfLoggerLogCatImpl();

    public PerfLogService() {
        super("PerfLogService");
    }

    /**
     * A missing duration extra is logged as 0, and missing string extras are passed as null.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The extra names are the ones OperationTimer.post writes.
        perfLogger.logOperation(intent.getStringExtra("SESSION_ID"),
                intent.getStringExtra("OPERATION_TYPE"),
                intent.getLongExtra("OPERATION_DURATION", 0L));
    }
}
