package com.mitetia.sdk.constants;

public class Values {

    /**
     * Android 2.2 (API 8). The recording module needs API 9 and its lifecycle callbacks API 14;
     * ForeSee.start and SessionManagerFactoryImpl test those levels themselves.
     */
    public static final int MINIMUM_SUPPORTED_ANDROID_VERSION = 8;
}
