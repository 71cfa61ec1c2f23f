package com.zalterix.video.ui.floating;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * The permission to draw the floating window over other apps (asked for from Android 6 on).
 */
public class FloatingPermissionUtils {
    public interface Callback {
        void call(Intent obj);
    }

    private final Context context;

    public FloatingPermissionUtils(Context context) {
        this.context = context;
    }

    public boolean canDrawOverlays() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * Answers null when the permission is there, else the intent of the system screen that grants it.
     */
    public void requestDrawOverlays(Callback callback) {
        if (canDrawOverlays()) {
            callback.call(null);
        } else {
            callback.call(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName())));
        }
    }
}
