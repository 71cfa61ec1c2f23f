/*
 * Two callbacks: one when the prop configuration shows, one when dismissed.
 */
package com.zalterix.chat.video.overlay;

public interface PropConfigVisibilityChangeListener {
    void onPropConfigShow();

    void onPropConfigDismiss();
}
