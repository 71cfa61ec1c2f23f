/*
 * Fades views in and out with a 200 ms alpha animation and detaches a view from its parent; every
 * method returns quietly on a null view.
 */
package com.zalterix.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public class ViewUtils {
    private static final long FADE_MILLIS = 200;

    /**
     * Fades the view out, then hides it (GONE).
     */
    public static void fadeHide(final View view) {
        if (view == null) return;
        // Cancelling first stops a running fade-in, so its alpha does not fight the fade-out.
        view.animate().cancel();
        view.animate().alpha(0f).setDuration(FADE_MILLIS).withEndAction(new Runnable() {
            @Override
            public void run() {
                // Runs only if the fade finishes; a later cancel, such as the one in fadeShow,
                // skips it, so the view stays visible.
                view.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows the view and fades it in, cancelling a fade-out still running.
     */
    public static void fadeShow(View view) {
        if (view == null) return;
        view.animate().cancel();
        // A view that is already visible keeps its current alpha, so a half-faded view fades back
        // from where it is instead of jumping to 0.
        if (view.getVisibility() != View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate().alpha(1f).setDuration(FADE_MILLIS);
    }

    public static void removeFromParent(View view) {
        ViewParent parent = view == null ? null : view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }
}
