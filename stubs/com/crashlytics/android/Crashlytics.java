/*
 * Writes to the Android log instead of sending any report.
 */
package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash-reporting kit, which can't be had here: it sends nothing and
 * hands what it gets to android.util.Log.
 */
public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "exception", throwable);
    }
}
