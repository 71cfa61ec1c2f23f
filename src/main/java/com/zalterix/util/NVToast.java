package com.zalterix.util;

import android.content.Context;
import android.widget.Toast;

/**
 * The app's toasts: one at a time, so a new toast replaces the one still showing.
 */
public class NVToast {
    private static Toast current;

    public static Toast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getString(resId), duration);
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        if (current != null) current.cancel();
        current = Toast.makeText(context.getApplicationContext(), text, duration);
        return current;
    }
}
