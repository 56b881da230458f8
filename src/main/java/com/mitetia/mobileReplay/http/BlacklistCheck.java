/*
 * Each call to check starts a new AsyncTask and a fresh HTTP client. The request is built in
 * doInBackground from the client id and the app's versionName. The verdict comes back to
 * onPostExecute as a Boolean, where null means no verdict. The client's connection manager is shut
 * down whether the request succeeds or fails.
 */
package com.mitetia.mobileReplay.http;

import android.app.Application;
import android.os.AsyncTask;
import android.util.Log;

import com.mitetia.mobileReplay.util.FsProperties;
import com.google.inject.Inject;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Asks the replay service (GET {base}blacklist?cid={client id}&version={app version}, answered
 * "true" or "false") whether recording is barred for this client and app version. The request
 * runs off the UI thread; the callback is called on the main thread.
 */
public class BlacklistCheck {

    private final Application application;

    @Inject
    public BlacklistCheck(Application application) {
        this.application = application;
    }

    public void check(final String clientId, final BlacklistCallback callback) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                try {
                    // A null versionName or client id is turned into the text "null" by
                    // String.valueOf before encoding. A package lookup failure is caught below and
                    // gives no verdict.
                    String version = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
                    String url = FsProperties.instance().getUrlBase() + "blacklist?cid=" + URLEncoder.encode(String.valueOf(clientId), "UTF-8")
                            + "&version=" + URLEncoder.encode(String.valueOf(version), "UTF-8");
                    HttpResponse response = httpClient.execute(new HttpGet(url));
                    String body = EntityUtils.toString(response.getEntity());
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        // Boolean.valueOf is true only for "true" in any letter case. Any other
                        // 200 body, an empty one included, counts as not blacklisted.
                        return Boolean.valueOf(body.trim());
                    }
                    // A non-200 status falls through to return null, so the callback hears
                    // blacklistUnavailable instead of a verdict.
                    Log.e("FORESEE_BLACKLIST", String.format("Blacklist service returned code: %d", response.getStatusLine().getStatusCode()));
                } catch (Exception e) {
                    // Every exception here, whether from lookup, encoding or I/O, also ends in
                    // null.
                    Log.w("FORESEE_BLACKLIST", String.format("Blacklist service unreachable: %s", e));
                } finally {
                    httpClient.getConnectionManager().shutdown(); // releases the connection and its socket
                }
                return null;
            }

            @Override
            protected void onPostExecute(Boolean blacklisted) {
                // This runs on the main thread, where null selects the unavailable path.
                if (blacklisted == null) {
                    callback.blacklistUnavailable();
                } else {
                    callback.blacklistServiceCallback(blacklisted);
                }
            }
        }.execute();
    }
}
