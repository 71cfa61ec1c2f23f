package com.zalterix.theme;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalterix.app.NVContext;
import com.zalterix.util.JacksonUtils;

import java.io.File;
import java.util.Scanner;

/**
 * The communities' theme packs, installed on the device under files/theme/&lt;communityId&gt;/:
 * one image per theme object (background.png) and theme.json with the "themeColor" ("#rrggbb").
 * A community without a pack gets no drawable and the default color.
 */
public class ThemePackService {
    public static final int DEFAULT_THEME_COLOR = 0xff3f51b5;

    public enum ThemeObject {
        BACKGROUND("background.png");

        public final String fileName;

        ThemeObject(String fileName) {
            this.fileName = fileName;
        }
    }

    private final NVContext context;

    public ThemePackService(NVContext context) {
        this.context = context;
    }

    public File packDir(int communityId) {
        return new File(context.getContext().getFilesDir(), "theme/" + communityId);
    }

    /**
     * The pack's image for the object, decoded at no less than width x height; null when absent.
     */
    public Drawable getDrawable(int communityId, ThemeObject object, int width, int height) {
        File file = new File(packDir(communityId), object.fileName);
        if (!file.isFile()) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        return bitmap == null ? null : new BitmapDrawable(context.getContext().getResources(), bitmap);
    }

    public int getThemeColor(int communityId) {
        File file = new File(packDir(communityId), "theme.json");
        if (file.isFile()) {
            try (Scanner s = new Scanner(file, "UTF-8").useDelimiter("\\A")) {
                String color = JacksonUtils.nodeString(JacksonUtils.readAs(s.hasNext() ? s.next() : null, JsonNode.class), "themeColor");
                if (color != null) return android.graphics.Color.parseColor(color);
            } catch (Exception e) {
                // an unreadable pack gives the default color
            }
        }
        return DEFAULT_THEME_COLOR;
    }
}
