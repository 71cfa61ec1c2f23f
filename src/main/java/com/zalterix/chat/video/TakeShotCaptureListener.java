package com.zalterix.chat.video;

import android.graphics.Bitmap;

public interface TakeShotCaptureListener {
    /**
     * The captured frame, or null when none is available.
     */
    void onShotCaptureReady(Bitmap shot);
}
