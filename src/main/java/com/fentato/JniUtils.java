/*
 * Keeps a static Context set by init and reads the device ID through it, substituting a fixed
 * string of zeros when that ID is null or empty.
 */
package com.fentato;

import android.content.Context;
import android.telephony.TelephonyManager;

public class JniUtils {
    private final static String TAG = JniUtils.class.getSimpleName();
    private static Context mContext;

    /**
     * Requires init to have run first, since mContext is null until then.
     */
    public static String getIMEI() {
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = telephonyManager.getDeviceId();
        if (imei == null || "".equals(imei)) {
            imei = "000000000000000";
        }
        return imei;
    }

    public static void init(Context context) {
        mContext = context;
    }
}
