package com.mitetia.example;

import android.app.Application;

import com.mitetia.sdk.ForeSee;

/**
 * The host app: starts the SDK from the configuration asset.
 */
public class ExampleApplication extends Application {

    public boolean sdkStarted;

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept so the example run can print whether the SDK started.
        sdkStarted = ForeSee.start(this);
    }
}
