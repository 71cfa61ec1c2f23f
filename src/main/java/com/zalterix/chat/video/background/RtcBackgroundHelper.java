package com.zalterix.chat.video.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.zalterix.app.NVContext;
import com.zalterix.config.ConfigService;
import com.zalterix.theme.ThemePackService;
import com.zalterix.util.Utils;

/**
 * The channel screen's background from the community's theme pack, blurred here when it is an image.
 */
public class RtcBackgroundHelper {
    private static final int BLUR_SCALE = 16;

    public static class BlurDrawable {
        public Drawable drawable;
        /**
         * True when the drawable is blurred already, so no blur layer is needed over it.
         */
        public boolean blurred;
    }

    private final Context context;

    public RtcBackgroundHelper(Context context) {
        this.context = context;
    }

    /**
     * The theme background, or null when the community has none.
     */
    public BlurDrawable getDynamicThemeBg() {
        NVContext nv = Utils.getNVContext(context);
        ConfigService config = nv.getService("config");
        ThemePackService themePack = nv.getService("themePack");
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        Drawable drawable = themePack.getDrawable(config.getCommunityId(), ThemePackService.ThemeObject.BACKGROUND,
                Math.min(dm.widthPixels, dm.heightPixels), Math.max(dm.widthPixels, dm.heightPixels));
        if (drawable == null) return null;
        BlurDrawable result = new BlurDrawable();
        result.drawable = drawable;
        if (drawable instanceof BitmapDrawable) {
            // Scaling down and back up with filtering smooths the image into a blur.
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / BLUR_SCALE),
                    Math.max(1, bitmap.getHeight() / BLUR_SCALE), true);
            result.drawable = new BitmapDrawable(context.getResources(),
                    Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true));
            result.blurred = true;
        }
        return result;
    }
}
