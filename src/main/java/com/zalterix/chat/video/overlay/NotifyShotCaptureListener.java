/*
 * One method that hands a TakeShotCaptureListener to the implementer.
 */
package com.zalterix.chat.video.overlay;

import com.zalterix.chat.video.TakeShotCaptureListener;

public interface NotifyShotCaptureListener {
    void notifyShotCapture(TakeShotCaptureListener takeShotCaptureListener);
}
