/*
 * Creates, watches and leaves this phone's open access point, and joins another phone's open
 * network. One instance, built on the application context, registers a receiver for access point
 * state broadcasts. That receiver updates mApEnabled and calls the listener. createWifiHotspot and
 * closeWifiHotspot only make requests: isWifiHotspotEnabled changes only when the later broadcast
 * arrives.
 */
package com.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Creates and closes this phone's open access point and joins another phone's. The access point's
 * state is the one its state broadcast last reported; the listener hears each change.
 */
public class WifiHotspotManager {
    /**
     * HostListFragment lists only the hotspots whose SSID holds the marker "9zlab".
     */
    private static final String AP_SSID = "ListenTogether_9zlab";
    /**
     * This single instance holds the only access point receiver. getInstance builds it on the
     * first call, from the application context, so the receiver is not tied to any one activity.
     */
    private static WifiHotspotManager mInstance;
    private WifiManager mWifiManager;
    private OnWifiApListener mListener;
    private boolean mApEnabled = false;

    public interface OnWifiApListener {
        void onWifiApCreate();

        void onWifiApClosed();
    }

    /**
     * synchronized, so that two threads calling at the same time cannot build two instances and
     * register two receivers.
     */
    public static synchronized WifiHotspotManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new WifiHotspotManager(context.getApplicationContext());
        }
        return mInstance;
    }

    private WifiHotspotManager(Context context) {
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // A broadcast without the state extra counts as FAILED and so as closed. The
                // enabling and disabling states fall through both branches and leave mApEnabled
                // unchanged.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_AP_STATE,
                        WifiManager.WIFI_AP_STATE_FAILED);
                if (state == WifiManager.WIFI_AP_STATE_ENABLED) {
                    mApEnabled = true;
                    if (mListener != null) {
                        mListener.onWifiApCreate();
                    }
                } else if (state == WifiManager.WIFI_AP_STATE_DISABLED
                        || state == WifiManager.WIFI_AP_STATE_FAILED) {
                    mApEnabled = false;
                    if (mListener != null) {
                        mListener.onWifiApClosed();
                    }
                }
            }
        }, new IntentFilter(WifiManager.WIFI_AP_STATE_CHANGED_ACTION));
    }

    public void setOnWifiApListener(OnWifiApListener listener) {
        mListener = listener;
    }

    public boolean isWifiHotspotEnabled() {
        return mApEnabled;
    }

    public void createWifiHotspot() {
        // The SSID is set before the start request, so the access point that comes up carries the
        // marker that HostListFragment filters on.
        mWifiManager.setSoftApConfiguration(new SoftApConfiguration.Builder().setSsid(AP_SSID).build());
        mWifiManager.startTetheredHotspot(null);
    }

    public void closeWifiHotspot() {
        mWifiManager.stopSoftAp();
    }

    /**
     * Reads the SSID from the stored configuration, whether or not the access point is running.
     */
    public String getApSSID() {
        return mWifiManager.getSoftApConfiguration().getSsid();
    }

    /**
     * Adds an open network for the SSID and connects to it.
     */
    public void connectWifiHotspot(String ssid) {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects a plain-text SSID wrapped in double quotes. KeyMgmt.NONE makes
        // the network open, with no password.
        config.SSID = "\"" + ssid + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        // addNetwork returns the new network's id, and enableNetwork connects to it. true disables
        // the other saved networks, so the phone does not switch back to one of them.
        mWifiManager.enableNetwork(mWifiManager.addNetwork(config), true);
    }

    public void disconnectHotspot() {
        mWifiManager.disconnect();
    }
}
