/*
 * Receives the screen orientation that a rotation tracker asks the screen to take.
 */
package com.zalterix.util;

public interface RequestOrientationListener {
    /**
     * An ActivityInfo.SCREEN_ORIENTATION_* value.
     */
    void requestOrientation(int requestedOrientation);
}
