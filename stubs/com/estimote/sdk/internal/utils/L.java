// Stand-in for the Estimote SDK's logger: hands on to android.util.Log.
package com.estimote.sdk.internal.utils;

import android.util.Log;

public class L {
    private static final String TAG = "EstimoteSDK";

    public static void v(String message) {
        Log.v(TAG, message);
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String message, Throwable cause) {
        Log.e(TAG, message, cause);
    }
}
