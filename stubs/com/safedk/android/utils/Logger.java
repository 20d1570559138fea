package com.safedk.android.utils;

import android.util.Log;

/**
 * Stand-in for the ad-monitoring runtime's logger, which no registry serves. StorageFile only
 * calls d(String); the text goes to android.util.Log.
 */
public class Logger {

    public static void d(String text) {
        Log.d("SafeDK", text);
    }
}
