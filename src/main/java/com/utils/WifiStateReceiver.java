/*
 * Turns three Wi-Fi broadcasts into calls on one static listener: the Wi-Fi radio being enabled or
 * disabled, the network connecting or disconnecting, and scan results becoming available.
 * Registration keeps at most one receiver, and after unregister a later register builds a fresh
 * one. Broadcasts that arrive while no listener is set are dropped. Intermediate states such as
 * enabling or connecting produce no call.
 */
package com.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Turns the Wi-Fi state, network state and scan result broadcasts into listener calls.
 */
public class WifiStateReceiver extends BroadcastReceiver {
    private static WifiStateReceiver mReceiver;
    private static OnWifiStateChangedListener mListener;

    public interface OnWifiStateChangedListener {
        void onWifiEnable();

        void onWifiDisable();

        void onWifiConnect();

        void onWifiDisconnect();

        void onWifiReceive(Context context);
    }

    public static void setOnWifiStateChangedListener(OnWifiStateChangedListener listener) {
        mListener = listener;
    }

    public static void register(Context context) {
        if (mReceiver == null) {
            mReceiver = new WifiStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            context.registerReceiver(mReceiver, filter);
        }
    }

    public static void unregister(Context context) {
        if (mReceiver != null) {
            context.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no listener set, every broadcast is dropped before its action is read.
        if (mListener == null) {
            return;
        }
        String action = intent.getAction();
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // A missing extra reads as UNKNOWN and so produces no call; the ENABLING and DISABLING
            // states are ignored too.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            if (state == WifiManager.WIFI_STATE_ENABLED) {
                mListener.onWifiEnable();
            } else if (state == WifiManager.WIFI_STATE_DISABLED) {
                mListener.onWifiDisable();
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // A connected network reports a connect, and only the DISCONNECTED state reports a
            // disconnect. States in between, and a missing NetworkInfo, produce no call.
            if (info != null && info.isConnected()) {
                mListener.onWifiConnect();
            } else if (info != null && info.getState() == NetworkInfo.State.DISCONNECTED) {
                mListener.onWifiDisconnect();
            }
        } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
            // The receiving context is passed on, so the listener can read the scan results from
            // it.
            mListener.onWifiReceive(context);
        }
    }
}
