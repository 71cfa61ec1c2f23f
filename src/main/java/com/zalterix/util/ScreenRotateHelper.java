/*
 * Wraps an OrientationEventListener that maps the sensor's degree reading to portrait, landscape
 * or reverse landscape. The listener is called only when that result changes, and start and stop
 * turn the sensor updates on and off.
 */
package com.zalterix.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

/**
 * Follows the device's rotation while started and asks its listener for the matching screen
 * orientation each time the device turns to portrait or to either landscape.
 */
public class ScreenRotateHelper {
    private final OrientationEventListener orientationListener;
    /**
     * Starts unspecified so the first recognised position is always reported; it is kept across
     * stop and start, so a position unchanged since stop is not reported again.
     */
    private int lastOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    public ScreenRotateHelper(Context context, final RequestOrientationListener listener) {
        orientationListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int degrees) {
                int orientation;
                // Readings between the bands (30–60, 120–240 and 300–330 degrees, boundaries
                // included) are ignored, so a tilted device keeps its last request. Example: 90
                // gives reverse landscape, 270 gives landscape and 45 gives nothing.
                if (degrees == ORIENTATION_UNKNOWN) {
                    return;
                } else if (degrees < 30 || degrees > 330) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else if (degrees > 60 && degrees < 120) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                } else if (degrees > 240 && degrees < 300) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    return;
                }
                // Repeated readings in the same band are dropped, so the listener is asked once
                // per change.
                if (orientation != lastOrientation) {
                    lastOrientation = orientation;
                    listener.requestOrientation(orientation);
                }
            }
        };
    }

    public void start() {
        orientationListener.enable();
    }

    public void stop() {
        orientationListener.disable();
    }
}
