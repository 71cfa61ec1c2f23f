package com.zalterix.chat.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceView;

import com.zalterix.util.Utils;

import stubs.RtcStandIn;

/**
 * The local camera's view: the media engine renders the camera into it.
 */
public class CameraRenderer extends SurfaceView {

    public CameraRenderer(Context context) {
        super(context);
    }

    /**
     * Hands the engine's next camera frame to the listener, or null while the camera is off.
     */
    public void notifyShotCapture(final TakeShotCaptureListener listener) {
        final Bitmap frame = RtcStandIn.captureFrame();
        Utils.post(new Runnable() {
            @Override
            public void run() {
                listener.onShotCaptureReady(frame);
            }
        });
    }
}
