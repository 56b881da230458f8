/*
 * Package-private static shortcuts that forward each call to the object held in the static
 * instance field inherited from ForeSee, so only classes in this package can reach these recording
 * controls.
 */
package com.mitetia.sdk.internal;

import com.mitetia.sdk.ForeSee;
import com.mitetia.sdk.events.ReplayEventObserver;

public class ForeSeeProxy extends ForeSee {
    static boolean isPendingReactivation() {
        return instance.isRecordingPendingReactivation();
    }

    static void reactivate() {
        instance.reactivate();
    }

    static void addReplayObserver(ReplayEventObserver observer) {
        instance.addReplayObserver(observer);
    }

    static void disableRecording() {
        instance.disableRecording();
    }

    static void enableRecording() {
        instance.enableRecording();
    }

    static boolean isRecordingEnabled() {
        return instance.isRecordingEnabled();
    }
}
