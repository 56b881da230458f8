package com.mitetia.mobileReplay.http;

import android.net.ConnectivityManager;

import com.mitetia.mobileReplay.data.BandwidthMonitor;

import java.io.File;

/**
 * Client for sending captured session events and images to the FS service.
 */
public interface FsServiceClient {

    /*
     * Submit session capture event data to FS service
     */
    Void submitEvents(final String sessionGroupId, final String sessionId, final String data,
                      final Callback callback);

    /*
     * Submit session capture image data to FS service
     */
    Void submitCapture(final String sessionGroupId, final String sessionId, final File file,
                       final Callback callback, final String cid);

    /**
     * Dependencies are set after construction, through these setters.
     */
    void setConnectivityManager(ConnectivityManager connectivityManager);
    void setBandwidthMonitor(BandwidthMonitor bandwidthMonitor);
}
