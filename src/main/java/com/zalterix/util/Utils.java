package com.zalterix.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import com.zalterix.app.NVContext;
import com.zalterix.model.NVObject;

import java.util.Iterator;
import java.util.List;

public class Utils {

    /**
     * The main-thread handler: post and postDelayed go through it, so it can remove what they posted.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());

    public static void post(Runnable r) {
        handler.post(r);
    }

    public static void postDelayed(Runnable r, long delayMillis) {
        handler.postDelayed(r, delayMillis);
    }

    public static boolean isEquals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEqualsNotNull(String a, String b) {
        return a != null && a.equals(b);
    }

    /**
     * Removes every entry whose id() equals id and returns how many were removed.
     */
    public static int removeId(List<? extends NVObject> list, String id) {
        int count = 0;
        for (Iterator<? extends NVObject> it = list.iterator(); it.hasNext(); ) {
            NVObject o = it.next();
            if (o != null && isEquals(o.id(), id)) {
                it.remove();
                count++;
            }
        }
        return count;
    }

    /**
     * The index of the first entry with this id, or -1.
     */
    public static int indexOfId(List<? extends NVObject> list, String id) {
        for (int i = 0; i < list.size(); i++) {
            NVObject o = list.get(i);
            if (o != null && isEquals(o.id(), id)) return i;
        }
        return -1;
    }

    /**
     * The NVContext behind a context: the activity it wraps, else the application.
     */
    public static NVContext getNVContext(Context context) {
        Context c = context;
        while (c instanceof ContextWrapper) {
            if (c instanceof NVContext) return (NVContext) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return (NVContext) context.getApplicationContext();
    }

    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
