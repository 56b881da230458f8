/*
 * Turns each lifecycle event into an intent whose action names its type, which EventSubscriberImpl
 * maps back to an event with fromAction.
 */
package com.mitetia.sdk.events;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

/**
 * Sends each lifecycle event as a broadcast limited to the application's own package.
 */
public class EventPublisherImpl implements EventPublisher {

    private final Application application;

    public EventPublisherImpl(Application application) {
        this.application = application;
    }

    @Override
    public void publishEvent(LifecycleEvent event) {
        Log.d("FORESEE_SDK_COMMON", String.format("Publishing %s", event.getEventType()));
        Intent intent = new Intent(LifecycleEvent.actionFor(event.getEventType()));
        // Setting the package limits delivery to receivers inside this application; other apps
        // never get the broadcast.
        intent.setPackage(application.getPackageName());
        application.sendBroadcast(intent);
    }
}
