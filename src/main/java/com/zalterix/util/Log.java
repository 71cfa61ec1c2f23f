package com.zalterix.util;

/**
 * The app's log, on Android's log under the tag "amino" unless a tag is given.
 */
public class Log {
    private static final String TAG = "amino";

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void w(String msg) {
        android.util.Log.w(TAG, msg);
    }
}
