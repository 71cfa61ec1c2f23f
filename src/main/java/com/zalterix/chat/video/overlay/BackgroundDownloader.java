/*
 * Keeps one downloader for the application context, maps each background id to a file under
 * prop_backgrounds, and downloads on one background thread through PropDownloader.fetch, renaming
 * a temporary file into place. The file, or null on any failure, goes to the callback through
 * Utils.post.
 */
package com.zalterix.chat.video.overlay;

import com.zalterix.app.NVContext;
import com.zalterix.util.Log;
import com.zalterix.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads avatar background images into app storage ("prop_backgrounds/&lt;id&gt;"), one per app.
 */
public class BackgroundDownloader {
    private static BackgroundDownloader instance;

    public interface ImageDownloadCallback {
        /**
         * On the main thread; file is null when the download failed.
         */
        void onImageDownloaded(PropBackground background, File file);
    }

    private final NVContext context;
    private final File root;
    /**
     * One thread, so downloads run one after another in the order they were asked for.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized BackgroundDownloader instance(NVContext context) {
        NVContext app = (NVContext) context.getContext().getApplicationContext();
        // A different application context replaces the instance, and with it its executor and root
        // directory.
        if (instance == null || instance.context != app) instance = new BackgroundDownloader(app);
        return instance;
    }

    private BackgroundDownloader(NVContext context) {
        this.context = context;
        root = new File(context.getContext().getFilesDir(), "prop_backgrounds");
    }

    /**
     * Where the background is kept (it may not be downloaded); null for no background.
     */
    public File getBackgroundFile(PropBackground background) {
        // A null background or id gives null, which the download reports as a failure.
        return background == null || background.id == null ? null : new File(root, background.id);
    }

    public boolean checkBackgroundExist(PropBackground background) {
        File file = getBackgroundFile(background);
        return file != null && file.exists();
    }

    public void downLoadImage(final PropBackground background, final ImageDownloadCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File file = getBackgroundFile(background);
                try {
                    // A missing id or url throws into the same catch as a failed fetch, so the
                    // callback gets null for it too.
                    if (file == null || background.url == null) throw new IOException("no background");
                    File tmp = PropDownloader.instance(context.getContext()).fetch(background.url, new File(root, background.id + ".tmp"));
                    // Writing to "<id>.tmp" and renaming keeps a partial download off the final
                    // name that checkBackgroundExist tests.
                    if (!tmp.renameTo(file)) throw new IOException("not stored");
                } catch (IOException e) {
                    Log.w("background not downloaded: " + e);
                    file = null;
                }
                final File result = file;
                Utils.post(new Runnable() {
                    @Override
                    public void run() {
                        // callback may be null; the download still runs.
                        if (callback != null) callback.onImageDownloaded(background, result);
                    }
                });
            }
        });
    }
}
