/*
 * Shows the messages of the thread named by the "id" param. onCreate fetches them from the chat
 * server, replaces the list, records a load time and marks the list loaded. The adapter renders
 * each message as one line through describe. A "new" notification for this thread whose id is not
 * already present is appended and scrolled into view. getLatestMessageTime depends on the loaded
 * flag set by the fetch.
 */
package com.zalterix.chat;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalterix.amino.R;
import com.zalterix.app.NVFragment;
import com.zalterix.model.ChatMessage;
import com.zalterix.model.api.ApiResponse;
import com.zalterix.notification.Notification;
import com.zalterix.notification.NotificationListener;
import com.zalterix.util.JacksonUtils;
import com.zalterix.util.NVToast;
import com.zalterix.util.Utils;
import com.zalterix.util.http.ApiRequest;
import com.zalterix.util.http.ApiResponseListener;
import com.zalterix.util.http.ApiService;
import com.zalterix.util.http.NameValuePair;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The messages of the thread named by the "id" param, oldest first, loaded from the server; a
 * message stored later (a "new" notification) is added at the bottom. Its view is a vertical layout
 * whose only child is the list.
 */
public class ChatListFragment extends NVFragment implements NotificationListener {
    /**
     * Oldest first; the adapter reads from this same list, so every change is followed by a notify
     * call.
     */
    private final List<ChatMessage> messages = new ArrayList<>();
    /**
     * Tells "not loaded yet" apart from "loaded but empty".
     */
    private boolean loaded;
    /**
     * Used as the latest time only while the list is empty.
     */
    private Date loadedTime;
    private RecyclerView list;

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.chat_message_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(describe(messages.get(position)));
        }

        @Override
        public int getItemCount() {
            return messages.size();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApiService api = getService("api");
        // chatServer() sends this request to the chat server instead of the default API path.
        api.exec(ApiRequest.builder().chatServer().path("/chat/thread/" + getStringParam("id") + "/message").build(),
                new ApiResponseListener<JsonNode>(JsonNode.class) {
                    @Override
                    public void onFinish(ApiRequest req, JsonNode resp) throws Exception {
                        // Clear before adding, so a repeated load replaces the list instead of
                        // appending to it.
                        messages.clear();
                        messages.addAll(JacksonUtils.readListAs(resp.get("messageList").toString(), ChatMessage.class));
                        // Taken from ApiService.timestamp() at load time, to be used when the
                        // thread has no messages yet.
                        loadedTime = new Date(ApiService.timestamp());
                        // Set only after the list is filled, so getLatestMessageTime never reads a
                        // partly filled list.
                        loaded = true;
                        adapter.notifyDataSetChanged();
                        // If the view is not yet created, list is null and nothing scrolls.
                        scrollToBottom();
                    }

                    @Override
                    public void onFail(ApiRequest req, int statusCode, List<NameValuePair> headers, String message,
                                       ApiResponse resp, Throwable t) {
                        NVToast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.chat_list_layout, container, false);
        list = v.findViewById(R.id.chat_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        return v;
    }

    /**
     * The newest message's time; the server's time when the thread has no message yet; null until
     * the messages are loaded.
     */
    public Date getLatestMessageTime() {
        if (!loaded) return null;
        // With 3 messages this returns the third one's createdTime; with none it returns
        // loadedTime.
        return messages.isEmpty() ? loadedTime : messages.get(messages.size() - 1).createdTime;
    }

    public void scrollToBottom() {
        if (list != null && !messages.isEmpty()) list.scrollToPosition(messages.size() - 1);
    }

    @Override
    public void onNotification(Notification notification) {
        // Duplicates are dropped by id, for example a message that arrived both in the load and as
        // a notification. Messages from other threads are ignored.
        if ("new".equals(notification.action) && notification.obj instanceof ChatMessage
                && Utils.isEquals(((ChatMessage) notification.obj).threadId, getStringParam("id"))
                && Utils.indexOfId(messages, notification.id) < 0) {
            messages.add((ChatMessage) notification.obj);
            // The new item's index is size - 1, the row just appended.
            adapter.notifyItemInserted(messages.size() - 1);
            scrollToBottom();
        }
    }

    private String describe(ChatMessage m) {
        String body;
        // Type 110 uses the voice-note string with the duration from extensions. Jackson's path()
        // on a missing "duration" gives a node whose asDouble() is 0.0, and missing extensions
        // also give 0.
        if (m.mediaType == 110) {
            body = getString(R.string.chat_voice_note, m.extensions == null ? 0 : m.extensions.path("duration").asDouble());
        } else if (m.mediaType == 100 || m.mediaType == 103) {
            // Type 100 uses the image string and 103 the video string; any other type shows the
            // content text.
            body = getString(m.mediaType == 100 ? R.string.chat_image : R.string.chat_video);
        } else {
            body = m.content;
        }
        // A message with no author shows an empty name.
        return getString(R.string.chat_message_line, m.author == null ? "" : m.author.nickname(), body);
    }
}
