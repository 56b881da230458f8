/*
 * Reacts to connectivity broadcasts by switching mobile-data logging on the bandwidth monitor and
 * telling the session manager that a network is up. A connected mobile network starts mobile-data
 * logging, a connected Wi-Fi network stops it, and both call onNetworkConnected. Dependencies can
 * be supplied through the constructor and setDependencies, or are fetched from the RoboGuice
 * injector on the first broadcast and then kept for later ones.
 */
package com.mitetia.mobileReplay.receivers;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.mitetia.mobileReplay.data.BandwidthMonitor;
import com.mitetia.mobileReplay.session.SessionManager;

import roboguice.RoboGuice;
import roboguice.inject.RoboInjector;
import roboguice.receiver.RoboBroadcastReceiver;

public class ConnectivityChangeEventReceiver extends RoboBroadcastReceiver {

    BandwidthMonitor bandwidthMonitor;
    private ConnectivityManager connectivityManager;
    private SessionManager sessionManager;

    /**
     * Leaves every dependency null, so handleReceive fetches all three from the injector.
     */
    public ConnectivityChangeEventReceiver() {
    }

    public ConnectivityChangeEventReceiver(BandwidthMonitor bandwidthMonitor) {
        this.bandwidthMonitor = bandwidthMonitor;
    }

    /**
     * Fields set here take precedence, because handleReceive only injects the ones that are still
     * null.
     */
    public void setDependencies (SessionManager sessionManager, ConnectivityManager connectivityManager){
        this.connectivityManager = connectivityManager;
        this.sessionManager = sessionManager;
    }

    @Override
    protected void handleReceive(Context context, Intent intent) {
        Application application = (Application) context.getApplicationContext();
        RoboInjector injector = RoboGuice.getInjector(context);
        // Any exception, from injection or from handling the intent, is logged as a warning and
        // the broadcast is dropped.
        try {
            if(sessionManager == null){
                sessionManager = injector.getInstance(SessionManager.class);
            }
            Log.d("FORESEE_DEBUG", String.format("sessionManager:%s", sessionManager));

            if (bandwidthMonitor == null) {
                bandwidthMonitor = injector.getInstance(BandwidthMonitor.class);
            }
            Log.d("FORESEE_DEBUG", String.format("bandwidthMonitor:%s", bandwidthMonitor));
            if(connectivityManager == null){
                connectivityManager = injector.getInstance(ConnectivityManager.class);
            }
            Log.d("FORESEE_DEBUG", String.format("connectivityManager:%s", connectivityManager));

            // Only a connected mobile network counts here; the network info extra may be absent,
            // so the null check comes first.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                    Log.d("FORESEE_DATA_CAPS", "MOBILE network is available");
                    bandwidthMonitor.startMobileDataLogging();
                    sessionManager.onNetworkConnected();
                }
            }
            // A connected Wi-Fi network stops mobile-data logging and still notifies the session
            // manager.
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo ni = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (ni.isConnected()) {
                    Log.d("FORESEE_DATA_CAPS", "WIFI Network is available");
                    bandwidthMonitor.stopMobileDataLogging();
                    sessionManager.onNetworkConnected();
                }
            }
        } catch (Exception e) {
            Log.w("FORESEE_DEBUG", String.format("Could not respond to network event due to %s", e.getClass().toString()));
        }
    }
}
