/*
 * Both submit methods first go through canSend, which needs the ConnectivityManager and
 * BandwidthMonitor set by the injected setters. Both setters must have run before any submission.
 * The network work itself is handed to HttpPostClient through executeJson and execute. Both
 * methods return null, and callers learn the outcome only through the callback.
 */
package com.mitetia.mobileReplay.http;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.mitetia.mobileReplay.data.BandwidthMonitor;
import com.mitetia.mobileReplay.util.FsProperties;
import com.google.inject.Inject;

import java.io.File;
import java.net.URLEncoder;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;

/**
 * Posts session events (gzipped) to {base}events/{group}/{session} and capture archives to
 * {base}captures/{group}/{session}?cid={client id}. Without a connected network, or when a
 * mobile network would pass the data cap, the callback hears onFailure(true) and nothing is sent.
 */
public class FsServiceClientImpl extends HttpPostClient implements FsServiceClient {

    private ConnectivityManager connectivityManager;
    private BandwidthMonitor bandwidthMonitor;

    @Inject
    public FsServiceClientImpl() {
    }

    @Override
    public Void submitEvents(String sessionGroupId, String sessionId, String data, Callback callback) {
        // The estimate is the string's byte length in the platform default charset, taken before
        // the data is handed to executeJson.
        if (canSend(data.getBytes().length)) {
            executeJson(url("events", sessionGroupId, sessionId), data, callback, FsProperties.instance().getEventContentType(), true);
        } else {
            callback.onFailure(true);
        }
        return null;
    }

    /**
     * The last argument is the client id.
     */
    @Override
    public Void submitCapture(String sessionGroupId, String sessionId, File file, Callback callback, String cid) {
        if (!canSend(file.length())) {
            callback.onFailure(true);
            return null;
        }
        HttpPost post;
        try {
            // A null cid becomes "null" before encoding. The group and session ids go into the
            // path as they are, without encoding.
            post = new HttpPost(url("captures", sessionGroupId, sessionId) + "?cid=" + URLEncoder.encode(String.valueOf(cid), "UTF-8"));
        } catch (Exception e) {
            Log.e("FORESEE_CAPTURE", String.valueOf(e.getMessage()), e);
            // The flag is false here, whereas a refusal by canSend passes true.
            callback.onFailure(false);
            return null;
        }
        // The file is sent as it is, with the zip content type, and its length was already checked
        // against the cap.
        post.setEntity(new FileEntity(file, "application/zip"));
        execute(post, callback);
        return null;
    }

    private String url(String kind, String sessionGroupId, String sessionId) {
        // With base "B/", kind "events", group "g1" and session "s1", the result is
        // "B/events/g1/s1". No slash is added after the base, so the base must end with one.
        return FsProperties.instance().getUrlBase() + kind + "/" + sessionGroupId + "/" + sessionId;
    }

    private boolean canSend(long byteEstimate) {
        // A null result means no active network and is handled the same as a disconnected one.
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            Log.d("FORESEE_CAPTURE", "No network: submission deferred");
            return false;
        }
        // Only mobile networks are checked against the cap, so other network types send data of
        // any size.
        if (network.getType() == ConnectivityManager.TYPE_MOBILE && bandwidthMonitor.willExceedMobileDataLimit(byteEstimate)) {
            Log.d("FORESEE_DATA_CAPS", "Mobile data cap reached: submission deferred");
            return false;
        }
        return true;
    }

    @Inject
    @Override
    public void setConnectivityManager(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    @Inject
    @Override
    public void setBandwidthMonitor(BandwidthMonitor bandwidthMonitor) {
        this.bandwidthMonitor = bandwidthMonitor;
    }
}
