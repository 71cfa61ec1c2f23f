/*
 * Shows images by URL, using an LruCache and a two-thread pool that every instance shares.
 * setImageUrl shows a cached bitmap at once. Otherwise it clears the view, records the key in url
 * and queues a download of the absolute address. The decoded bitmap comes back on the main thread,
 * is cached when not null, and is shown only if url still equals its key. The drawable and
 * resource overrides reset url, so setting any other image meanwhile makes the finished load skip
 * display.
 */
package com.zalterix.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.LruCache;
import android.widget.ImageView;

import com.zalterix.model.Media;
import com.zalterix.util.Log;
import com.zalterix.util.Utils;
import com.zalterix.util.http.ApiService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An ImageView that also shows an image by URL (a path resolves against the API server), fetched
 * off the main thread and kept in a small memory cache. A later image of any kind replaces a load
 * still under way.
 */
public class NVImageView extends ImageView {
    /**
     * sizeOf is not overridden, so the limit counts entries rather than bytes: 32 bitmaps across
     * all views.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<>(32);
    private static final ExecutorService loader = Executors.newFixedThreadPool(2);

    private String url;

    public NVImageView(Context context) {
        super(context);
    }

    public NVImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NVImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setImageMedia(Media media) {
        setImageUrl(media == null ? null : media.url);
    }

    /**
     * Null clears the image.
     */
    public void setImageUrl(String url) {
        // A null URL or a cached hit goes straight to setImageBitmap; null leaves the view empty.
        Bitmap cached = url == null ? null : cache.get(url);
        if (url == null || cached != null) {
            setImageBitmap(cached);
            return;
        }
        // The same key already pending, so no second download is queued.
        if (url.equals(this.url)) return;
        // Must come before url is assigned, because the override clears url.
        setImageDrawable(null);
        this.url = url;
        // Only the network address is made absolute; the cache and url keep the string as passed.
        final String full = ((ApiService) Utils.getNVContext(getContext()).getService("api")).absoluteUrl(url);
        final String key = url;
        loader.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                // The stream closes even if decoding throws; an IOException leaves bitmap null.
                try (InputStream in = new URL(full).openStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    Log.w("image " + key + " not loaded: " + e);
                }
                final Bitmap result = bitmap;
                Utils.post(new Runnable() {
                    @Override
                    public void run() {
                        // Null results are not cached, so a later call with the same URL downloads
                        // again.
                        if (result != null) cache.put(key, result);
                        if (TextUtils.equals(key, NVImageView.this.url)) setImageBitmap(result);
                    }
                });
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Clearing url here makes any load still under way skip its display.
        url = null;
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        url = null;
        super.setImageResource(resId);
    }
}
