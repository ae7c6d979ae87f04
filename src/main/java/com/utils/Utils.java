/*
 * Thin wrappers around Log, and one shared progress dialog that can be shown and dismissed from
 * anywhere.
 */
package com.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

public class Utils {
    private static ProgressDialog mProgressDialog;

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logi(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void loge(String tag, String msg) {
        // String.valueOf turns a null msg into the text "null" before it reaches Log.e.
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * One progress dialog at a time: showing another dismisses the one still shown.
     */
    public static void showProgressDialog(Activity activity, String message, boolean cancelable) {
        dismissProgressDialog();
        // The dialog has no title and shows an indeterminate spinner; cancelable decides whether
        // the back key closes it.
        mProgressDialog = ProgressDialog.show(activity, null, message, true, cancelable);
    }

    public static void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
}
