/*
 * postMessage stamps the send time, then either sends the message directly or uploads a local file
 * first and sends once the upload answers. send posts to the chat server and turns the server's
 * stored copy into a "new" notification. The stamps recorded by postMessage are all that
 * isSendTooFast and getLatestSendElapse read. Drafts live in their own SharedPreferences file,
 * keyed by thread id.
 */
package com.zalterix.chat.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalterix.app.NVApplication;
import com.zalterix.app.NVContext;
import com.zalterix.model.ChatMessage;
import com.zalterix.model.api.ApiResponse;
import com.zalterix.notification.Notification;
import com.zalterix.util.JacksonUtils;
import com.zalterix.util.NVToast;
import com.zalterix.util.http.ApiRequest;
import com.zalterix.util.http.ApiResponseListener;
import com.zalterix.util.http.ApiService;
import com.zalterix.util.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Sending chat messages: posts them to the API server and announces each stored message on the
 * notification bus ("new"), keeps the drafts per thread, and limits the send rate.
 */
public class ChatService {
    /**
     * Sending is too fast when SEND_BURST messages went out within SEND_WINDOW ms.
     */
    public static final int SEND_BURST = 5;
    public static final long SEND_WINDOW = 10000;

    private final NVContext context;
    private final SharedPreferences drafts;
    /**
     * Elapsed-realtime stamps, oldest first, capped at SEND_BURST entries. The clock counts time
     * since boot, so changes to the wall clock do not affect it.
     */
    private final LinkedList<Long> sendTimes = new LinkedList<>();

    public ChatService(NVContext context) {
        this.context = context;
        // A private preferences file with one entry per thread id.
        drafts = context.getContext().getSharedPreferences("chat_drafts", Context.MODE_PRIVATE);
    }

    public static String generateClientRefId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Posts the message; a local file (content: or file:) goes first to the server, and the message
     * carries the address the server gave it.
     */
    public void postMessage(final ChatMessage msg) {
        // The stamp is taken when the call is made, so failed reads and uploads still count toward
        // the rate.
        sendTimes.addLast(SystemClock.elapsedRealtime());
        // Drops the oldest stamp, so after the sixth send the list holds the latest five.
        if (sendTimes.size() > SEND_BURST) sendTimes.removeFirst();
        // Without media, or with a media value that starts with neither "content:" nor "file:",
        // the message is sent as it stands.
        if (msg.mediaValue == null || !msg.mediaValue.startsWith("content:") && !msg.mediaValue.startsWith("file:")) {
            send(msg);
            return;
        }
        Uri uri = Uri.parse(msg.mediaValue);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The whole file is read into memory, and try-with-resources closes the stream. On an
        // IOException the message is not sent.
        try (InputStream in = context.getContext().getContentResolver().openInputStream(uri)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        } catch (IOException e) {
            NVToast.makeText(context.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        // The file travels as one Base64 string without line breaks, inside the upload request's
        // parameters.
        ApiRequest req = ApiRequest.builder().verify(1).post().path("/media/upload")
                .param("name", uri.getLastPathSegment())
                .param("media", Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).build();
        ((ApiService) context.getService("api")).exec(req, new ApiResponseListener<JsonNode>(JsonNode.class) {
            @Override
            public void onFinish(ApiRequest req, JsonNode resp) {
                // The server's mediaValue replaces the local URI before the message is sent.
                msg.mediaValue = resp.get("mediaValue").asText();
                send(msg);
            }

            @Override
            public void onFail(ApiRequest req, int statusCode, List<NameValuePair> headers, String message,
                               ApiResponse resp, Throwable t) {
                // If the upload fails, the message is never sent, and only a toast reports it.
                NVToast.makeText(context.getContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void send(ChatMessage msg) {
        // extensions go as their toString text, and null stays null.
        ApiRequest req = ApiRequest.builder().chatServer().post()
                .path("/chat/thread/" + msg.threadId + "/message")
                .param("clientRefId", msg.clientRefId)
                .param("type", String.valueOf(msg.type))
                .param("content", msg.content)
                .param("mediaType", String.valueOf(msg.mediaType))
                .param("mediaValue", msg.mediaValue)
                .param("extensions", msg.extensions == null ? null : msg.extensions.toString())
                .build();
        ApiService api = context.getService("api");
        api.exec(req, new ApiResponseListener<JsonNode>(JsonNode.class) {
            @Override
            public void onFinish(ApiRequest req, JsonNode resp) throws Exception {
                // The server's "message" field is mapped back to a ChatMessage, and listeners
                // receive that stored copy rather than the local one.
                ChatMessage stored = JacksonUtils.mapper.treeToValue(resp.get("message"), ChatMessage.class);
                ((NVApplication) context.getContext().getApplicationContext())
                        .sendNotification(new Notification("new", stored));
            }

            @Override
            public void onFail(ApiRequest req, int statusCode, List<NameValuePair> headers, String message,
                               ApiResponse resp, Throwable t) {
                NVToast.makeText(context.getContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * True when the latest SEND_BURST sends all fall within the last SEND_WINDOW ms.
     */
    public boolean isSendTooFast() {
        // The list holds at most five stamps, so the first is the fifth-latest send. Example:
        // sends at 0, 1, 2, 3 and 4 s. At 4.5 s the gap is 4500 ms, under 10000, so this is true.
        // At 10.5 s it is false.
        return sendTimes.size() >= SEND_BURST
                && SystemClock.elapsedRealtime() - sendTimes.getFirst() < SEND_WINDOW;
    }

    /**
     * Milliseconds since the latest send; Long.MAX_VALUE before any.
     */
    public long getLatestSendElapse() {
        // MAX_VALUE makes any "long enough since the last send" check pass before the first send.
        return sendTimes.isEmpty() ? Long.MAX_VALUE : SystemClock.elapsedRealtime() - sendTimes.getLast();
    }

    public String getDraft(String threadId) {
        // Null when the thread has no draft.
        return drafts.getString(threadId, null);
    }

    public void setDraft(String threadId, String text) {
        // apply() writes in the background. A null text removes the entry.
        drafts.edit().putString(threadId, text).apply();
    }

    /**
     * Where picked and taken photos for chats go.
     */
    public File getPhotoDir() {
        File dir = new File(context.getContext().getCacheDir(), "chat_photos");
        // Creates the folder if it is missing. It lives in the cache, which the system may clear.
        dir.mkdirs();
        return dir;
    }
}
