package com.zalterix.chat.p2a;

import com.zalterix.app.NVApplication;
import com.zalterix.app.NVContext;
import com.zalterix.chat.video.overlay.PropDownloader;
import com.zalterix.chat.video.overlay.PropInfo;
import com.zalterix.model.api.ApiResponse;
import com.zalterix.notification.Notification;
import com.zalterix.util.Callback;
import com.zalterix.util.http.ApiRequest;
import com.zalterix.util.http.ApiResponseListener;
import com.zalterix.util.http.ApiService;
import com.zalterix.util.http.NameValuePair;

import java.util.Date;
import java.util.List;

/**
 * A user's P2A avatars: how far one has come (made, then downloaded) and deleting one.
 */
public class P2AHelper {
    public static final String ACTION_PROP_DELETED = "propDeleted";
    /**
     * The share of the progress bar that making the avatar takes; downloading it takes the rest.
     */
    public static final float CREATE_SHARE = 0.9f;

    private final NVContext context;

    public P2AHelper(NVContext context) {
        this.context = context;
    }

    /**
     * How far the avatar is made, 0..1: the time since it was created against its estimated time;
     * 1 once its task is over.
     */
    public float getAvatarDownloadProgress(PropInfo info) {
        Date estimated = info.getEstimatedTime();
        if (info.status == PropInfo.P2A_TASK_STATUS_SUCCESS || info.status == PropInfo.P2A_TASK_STATUS_FAILED) return 1;
        if (estimated == null || info.createdTime == null) return 0;
        long total = Math.max(1, estimated.getTime() - info.createdTime.getTime());
        return Math.max(0, Math.min(1, (System.currentTimeMillis() - info.createdTime.getTime()) / (float) total));
    }

    /**
     * Making and downloading on one bar: making fills CREATE_SHARE of it, downloading the rest.
     */
    public float getAvatarDownloadProgress(PropInfo info, PropDownloader.DownloadStatusInfo status) {
        if (status != null && status.downloadStatus == 1) return CREATE_SHARE + (1 - CREATE_SHARE) * status.progress;
        return CREATE_SHARE * getAvatarDownloadProgress(info);
    }

    /**
     * Deletes the avatar on the server, then its downloaded files, and announces it on the app's
     * notification bus (ACTION_PROP_DELETED); callback, when given, gets whether it was deleted.
     */
    public void sendDeleteRequest(final PropInfo info, final Callback<Boolean> callback) {
        ApiService api = context.getService("api");
        api.exec(ApiRequest.builder().path("/chat/props/" + info.id + "/delete").verify(1).post().build(),
                new ApiResponseListener<ApiResponse>(ApiResponse.class) {
                    @Override
                    public void onFinish(ApiRequest req, ApiResponse resp) {
                        PropDownloader.instance(context.getContext()).tryRemoveP2AFileCache(info);
                        ((NVApplication) context.getContext().getApplicationContext())
                                .sendNotification(new Notification(ACTION_PROP_DELETED, info));
                        if (callback != null) callback.call(true);
                    }

                    @Override
                    public void onFail(ApiRequest req, int statusCode, List<NameValuePair> headers, String message,
                                       ApiResponse resp, Throwable t) {
                        if (callback != null) callback.call(false);
                    }
                });
    }
}
