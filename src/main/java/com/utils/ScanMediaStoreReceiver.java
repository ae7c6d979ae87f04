/*
 * Calls a single static listener when the media scanner reports that it has finished. register and
 * unregister manage one static receiver instance, so repeated register calls add no second
 * receiver, and after unregister the next register builds a new one. The listener lives apart from
 * registration and can be set at any time. With no listener set, broadcasts are dropped.
 */
package com.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells the listener when the media scanner has finished.
 */
public class ScanMediaStoreReceiver extends BroadcastReceiver {
    private static ScanMediaStoreReceiver mReceiver;
    private static OnScanMediaStoreListener mListener;

    public interface OnScanMediaStoreListener {
        void onScanFinished();
    }

    public static void setScanMediaStoreListener(OnScanMediaStoreListener listener) {
        mListener = listener;
    }

    public static void register(Context context) {
        if (mReceiver == null) {
            mReceiver = new ScanMediaStoreReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_FINISHED);
            // An intent filter with no data scheme matches only intents that carry no data URI.
            // The scanner-finished broadcast carries a file URI, so this scheme is needed for the
            // filter to match at all.
            filter.addDataScheme("file");
            context.registerReceiver(mReceiver, filter);
        }
    }

    public static void unregister(Context context) {
        if (mReceiver != null) {
            context.unregisterReceiver(mReceiver);
            // Clearing the field allows a later register call to register again.
            mReceiver = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mListener != null) {
            mListener.onScanFinished();
        }
    }
}
