/*
 * Tracks each prop's download state from two sources: an in-memory map of running or failed
 * downloads keyed by the prop's directory name, and a ".done" marker file written only after every
 * file is stored. startDownloadProp registers the prop, then a pool thread wipes the directory,
 * fetches each URL, for P2A props also fetches the bundles the model list names and rewrites its
 * paths, and writes the marker. Broadcasts carry no data, so receivers call getDownloadStatusInfo
 * again. Controllers are kept apart, one file per main version, replaced through a temporary
 * directory.
 */
package com.zalterix.chat.video.overlay;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalterix.app.NVContext;
import com.zalterix.util.JacksonUtils;
import com.zalterix.util.Log;
import com.zalterix.util.http.ApiRequest;
import com.zalterix.util.http.ApiResponseListener;
import com.zalterix.util.http.ApiService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads props' files into app storage, one directory a prop ("props/&lt;id&gt;", a P2A prop
 * "props/p2a&lt;id&gt;"), and the avatar controllers ("props/controllers/&lt;main version&gt;"). A normal
 * prop's files are its models; a P2A prop's file is its model list (targetUrl), whose bundles are
 * downloaded beside it. Status and progress changes are broadcast locally.
 */
public class PropDownloader {
    public static final String ACTION_STATUS = "com.zalterix.action.PROP_DOWNLOAD_STATUS";
    public static final String ACTION_PROGRESS = "com.zalterix.action.PROP_DOWNLOAD_PROGRESS";
    private static final String MODEL_LIST = "model_list.json";
    private static final String DONE = ".done";

    /**
     * Recreated when a different application context is passed, which also drops the running map.
     */
    private static PropDownloader instance;

    /**
     * -1 failed, 0 not downloaded, 1 downloading (progress 0..1), 2 downloaded, 3 a P2A prop still
     * being created (nothing to download yet).
     */
    public static class DownloadStatusInfo {
        public int downloadStatus;
        public float progress;

        DownloadStatusInfo(int downloadStatus) {
            this.downloadStatus = downloadStatus;
        }
    }

    private final Context context;
    private final File root;
    /**
     * Only downloads in progress or failed stay here; a finished one is removed and its state read
     * from disk. A concurrent map, since pool threads and the caller's thread both use it.
     */
    private final Map<String, DownloadStatusInfo> running = new ConcurrentHashMap<>();
    /**
     * Two props can download at once; the same prop cannot, since a second start sees status 1.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);

    public static synchronized PropDownloader instance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PropDownloader(context.getApplicationContext());
        }
        return instance;
    }

    private PropDownloader(Context context) {
        this.context = context;
        root = new File(context.getFilesDir(), "props");
    }

    private File dir(PropInfo info) {
        // type 1 uses the P2A download id as directory name; other types use the prop id.
        return new File(root, info.type == 1 ? info.getP2ADownloadId() : info.id);
    }

    /**
     * A P2A prop yields at most one URL, its model list; other props one per model, in model
     * order.
     */
    private List<String> urls(PropInfo info) {
        List<String> urls = new ArrayList<>();
        if (info.type == 1) {
            if (info.targetUrl != null) urls.add(info.targetUrl);
        } else if (info.models != null) {
            for (PropModelBundle model : info.models) urls.add(model.url);
        }
        return urls;
    }

    private File local(PropInfo info, String url) {
        // The model list is stored as model_list.json whatever its URL ends with; model files keep
        // the URL's last segment.
        return info.type == 1 ? new File(dir(info), MODEL_LIST) : new File(dir(info), fileName(url));
    }

    private static String fileName(String url) {
        // "a/b/c.bundle" gives "c.bundle"; a URL without '/' is used whole.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    public DownloadStatusInfo getDownloadStatusInfo(PropInfo info) {
        if (info == null) return new DownloadStatusInfo(0);
        // A prop without id has nothing to fetch: type 0 counts as downloaded, other types as not
        // downloaded.
        if (info.id == null) return new DownloadStatusInfo(info.type == 0 ? 2 : 0);
        // A running or failed entry wins over what the disk shows, so a failure stays -1 until
        // retried or dropped.
        DownloadStatusInfo status = running.get(dir(info).getName());
        if (status != null) return status;
        if (info.isPropCreating()) return new DownloadStatusInfo(3);
        // A type 0 prop with no models counts as downloaded even without a marker.
        if (new File(dir(info), DONE).exists() || info.type == 0 && urls(info).isEmpty()) return new DownloadStatusInfo(2);
        return new DownloadStatusInfo(0);
    }

    /**
     * Starts downloading unless the prop is downloading, downloaded or has nothing to download.
     */
    public void startDownloadProp(final PropInfo info) {
        final int status = getDownloadStatusInfo(info).downloadStatus;
        // Goes on only for status 0 or -1 with at least one URL; downloading, downloaded or
        // still-creating props return at once.
        if (status != 0 && status != -1 || urls(info).isEmpty()) return;
        final DownloadStatusInfo progress = new DownloadStatusInfo(1);
        final String key = dir(info).getName();
        // Put in the map before the task is queued, so a second call made meanwhile sees status 1
        // and returns.
        running.put(key, progress);
        broadcast(ACTION_STATUS);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                File dir = dir(info);
                try {
                    // Clears an earlier partial download and the old marker, so a failed run never
                    // leaves ".done" behind.
                    delete(dir);
                    List<String> urls = urls(info);
                    for (int i = 0; i < urls.size(); i++) {
                        fetch(urls.get(i), local(info, urls.get(i)));
                        // For a P2A prop the model list counts as half and the bundles as the
                        // other half, so the list alone gives 0.5; a prop with four models goes
                        // 0.25, 0.5, 0.75, 1.
                        progress.progress = (i + 1f) / (urls.size() + (info.type == 1 ? 1 : 0));
                        broadcast(ACTION_PROGRESS);
                    }
                    if (info.type == 1) localizeModelList(new File(dir, MODEL_LIST));
                    // The marker is written last, after the model list is rewritten, so
                    // getPropFiles and getP2APropFiles only see complete directories.
                    new File(dir, DONE).createNewFile();
                    // Removing the entry lets the status fall back to the marker and report 2.
                    running.remove(key);
                } catch (IOException e) {
                    Log.w("prop " + info.id + " not downloaded: " + e);
                    delete(dir);
                    // The entry stays in the map with -1, which getDownloadStatusInfo reports and
                    // startDownloadProp accepts as a retry.
                    progress.downloadStatus = -1;
                }
                broadcast(ACTION_STATUS);
            }
        });
    }

    /**
     * Downloads the bundles a model list names and rewrites it with their local paths.
     */
    private void localizeModelList(File file) throws IOException {
        P2aModelList list = JacksonUtils.mapper.readValue(file, P2aModelList.class);
        // Each remote path is replaced by the absolute local path of the file it was saved to,
        // beside the list.
        list.final_bundle = fetch(list.final_bundle, new File(file.getParentFile(), fileName(list.final_bundle))).getPath();
        if (list.hair_bundles != null) {
            for (Map.Entry<String, String> hair : list.hair_bundles.entrySet()) {
                hair.setValue(fetch(hair.getValue(), new File(file.getParentFile(), fileName(hair.getValue()))).getPath());
            }
        }
        // Overwrites the downloaded list, so from here on it names local paths rather than remote
        // ones.
        JacksonUtils.mapper.writeValue(file, list);
    }

    private void broadcast(String action) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }

    /**
     * Copies a URL (a path resolves against the API server) into a file; any HTTP error fails.
     */
    File fetch(String url, File file) throws IOException {
        NVContext app = (NVContext) context;
        // ApiService.absoluteUrl resolves the URL; this is blocking network I/O, so callers run it
        // on their executors.
        HttpURLConnection conn = (HttpURLConnection) new URL(((ApiService) app.getService("api")).absoluteUrl(url)).openConnection();
        // Any status but 200 throws before the file is opened, so a failed response leaves no
        // file.
        if (conn.getResponseCode() != 200) throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
        file.getParentFile().mkdirs();
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            // Copies in 8 KB chunks until read reports the end of the stream.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        return file;
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file or a missing path, so recursion stops there and
        // the path alone is deleted.
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }

    /**
     * Drops a P2A prop's downloaded files, so it is downloaded again.
     */
    public void tryRemoveP2AFileCache(PropInfo info) {
        if (info == null || info.type != 1) return;
        // Dropping the entry as well keeps a stale running or failed state from outliving the
        // files.
        running.remove(dir(info).getName());
        delete(dir(info));
    }

    /**
     * The downloaded files of a prop, in the order of its models; empty until it is downloaded.
     */
    public List<File> getPropFiles(PropInfo info) {
        List<File> files = new ArrayList<>();
        // Files are listed only once the marker exists; each URL maps to its file through local.
        if (info != null && info.id != null && new File(dir(info), DONE).exists()) {
            for (String url : urls(info)) files.add(local(info, url));
        }
        return files;
    }

    /**
     * The local model list of a downloaded P2A prop, or null.
     */
    public P2aModelList getP2APropFiles(PropInfo info) {
        if (info == null || info.type != 1 || !new File(dir(info), DONE).exists()) return null;
        return JacksonUtils.readAs(readText(new File(dir(info), MODEL_LIST)), P2aModelList.class);
    }

    private static String readText(File file) {
        try {
            return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * "2.1.0" gives "2"; null gives null.
     */
    public String getMainVersion(String controllerVersion) {
        if (controllerVersion == null || controllerVersion.isEmpty()) return null;
        int dot = controllerVersion.indexOf('.');
        return dot < 0 ? controllerVersion : controllerVersion.substring(0, dot);
    }

    private File controllerDir(String mainVersion) {
        return new File(root, "controllers/" + mainVersion);
    }

    /**
     * Asks the server for the latest controller of each main version and downloads it when the
     * local one is another version.
     */
    public void testAndUpdateController(List<String> mainVersions) {
        ApiService api = ((NVContext) context).getService("api");
        for (final String main : mainVersions) {
            api.exec(ApiRequest.builder().path("/chat/props/controller/" + main).build(),
                    new ApiResponseListener<JsonNode>(JsonNode.class) {
                        @Override
                        public void onFinish(ApiRequest req, JsonNode resp) {
                            final String version = resp.path("version").asText();
                            final String url = resp.path("url").asText();
                            // A file named by the server's version already in the main version's
                            // directory means the controller is current.
                            if (new File(controllerDir(main), version).exists()) return;
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Fetched into "<main>.tmp/<version>", then the old directory
                                    // is deleted and the temporary one renamed into its place, so
                                    // the directory holds one file named by its version.
                                    File tmp = new File(root, "controllers/" + main + ".tmp");
                                    try {
                                        fetch(url, new File(tmp, version));
                                        delete(controllerDir(main));
                                        tmp.renameTo(controllerDir(main));
                                    } catch (IOException e) {
                                        Log.w("controller " + version + " not downloaded: " + e);
                                        // The old controller stays when the fetch fails.
                                        delete(tmp);
                                    }
                                }
                            });
                        }
                    });
        }
    }

    /**
     * The downloaded controller of this version's main version, which supersedes the one a prop
     * came with; null when none is downloaded.
     */
    public File getControllerFileWithVersion(String controllerVersion) {
        String main = getMainVersion(controllerVersion);
        File[] files = main == null ? null : controllerDir(main).listFiles();
        // Takes the first file of the directory, which the update leaves as the only one; an empty
        // or missing directory gives null.
        return files == null || files.length == 0 ? null : files[0];
    }
}
