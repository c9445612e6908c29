package com.garmetro.map.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.manager.NetworkStatusManager;

/**
 * The screens' view of the network: whether one is there (as NetworkStatusManager, which requests
 * ask) and which kind it is (ConnectivityManager.TYPE_WIFI, TYPE_MOBILE..., -1 for none).
 */
public final class NetworkMonitor {
    private static NetworkMonitor instance;

    private NetworkMonitor() {
    }

    public static synchronized NetworkMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkMonitor();
        }
        return instance;
    }

    public boolean isNetworkOK() {
        return NetworkStatusManager.getInstance().isConnectedOrConnecting();
    }

    public int getNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) CKMapApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnectedOrConnecting()) {
            return -1;
        }
        return info.getType();
    }
}
