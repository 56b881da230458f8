/*
 * Scheduled executor with one core thread, so tasks run one at a time.
 */
package com.mitetia.mobileReplay.recorder;

import java.util.concurrent.ScheduledThreadPoolExecutor;

class ScheduledSingleThreadExecutor extends ScheduledThreadPoolExecutor {
    ScheduledSingleThreadExecutor() {
        super(1);
    }
}
