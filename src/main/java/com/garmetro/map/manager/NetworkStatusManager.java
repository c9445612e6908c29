package com.garmetro.map.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garmetro.map.activity.CKMapApplication;
import com.garmetro.map.utils.EventPublisher;

/**
 * Watches the device's connectivity. Requests ask it whether a network is there before they go
 * out, and every change of the active network is published as "NetworkStatusChanged".
 */
public final class NetworkStatusManager {
    private static final String NO_NETWORK = "no_network";
    private static NetworkStatusManager instance;

    private final ConnectivityManager connectivityManager;
    private String lastNetworkName;

    private NetworkStatusManager() {
        Context context = CKMapApplication.getContext();
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        lastNetworkName = getNetworkName();
    }

    /**
     * Registers the connectivity receiver once.
     */
    public static void Init() {
        if (instance != null) {
            return;
        }
        instance = new NetworkStatusManager();
        CKMapApplication.getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                instance.onConnectivityChanged();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static NetworkStatusManager getInstance() {
        if (instance == null) {
            Init();
        }
        return instance;
    }

    public boolean isConnectedOrConnecting() {
        NetworkInfo info = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * The active network's type name ("WIFI", "MOBILE"...), or "no_network".
     */
    public String getNetworkName() {
        NetworkInfo info = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        if (info == null || !info.isConnectedOrConnecting()) {
            return NO_NETWORK;
        }
        return info.getTypeName();
    }

    void onConnectivityChanged() {
        String name = getNetworkName();
        if (!name.equals(lastNetworkName)) {
            lastNetworkName = name;
            EventPublisher.publishEvent("NetworkStatusChanged", null);
        }
    }
}
