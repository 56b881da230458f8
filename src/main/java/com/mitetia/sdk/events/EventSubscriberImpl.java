package com.mitetia.sdk.events;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Receives the lifecycle broadcasts sent by {@link EventPublisherImpl} and hands each one to
 * {@link #onEvent(LifecycleEvent)}, which subclasses override. Events arrive on the main thread.
 */
public class EventSubscriberImpl {

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LifecycleEvent event = LifecycleEvent.fromAction(intent.getAction());
            // Actions that name no event type give null and are ignored.
            if (event != null) {
                onEvent(event);
            }
        }
    };

    public EventSubscriberImpl(Application application) {
        IntentFilter filter = new IntentFilter();
        // Subscribes to every event type, so a new EventType is picked up without changes here.
        for (LifecycleEvent.EventType type : LifecycleEvent.EventType.values()) {
            filter.addAction(LifecycleEvent.actionFor(type));
        }
        // RECEIVER_NOT_EXPORTED exists from API 33; it keeps broadcasts from other apps out of
        // this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            application.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            application.registerReceiver(receiver, filter);
        }
    }

    /**
     * Called for every lifecycle event received; does nothing unless overridden.
     */
    public void onEvent(LifecycleEvent event) {
    }
}
