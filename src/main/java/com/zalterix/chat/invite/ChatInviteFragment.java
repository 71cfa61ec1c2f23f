/*
 * Posts the invitee's uid to the chat server and, on success, records a "Start Chat" statistics
 * event and opens the returned thread in ChatFragment. Both callbacks first check getActivity(),
 * so an answer arriving after the fragment has left its activity changes nothing.
 */
package com.zalterix.chat.invite;

import android.content.Intent;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalterix.app.FragmentWrapperActivity;
import com.zalterix.app.NVFragment;
import com.zalterix.chat.ChatFragment;
import com.zalterix.model.ChatThread;
import com.zalterix.model.api.ApiResponse;
import com.zalterix.util.JacksonUtils;
import com.zalterix.util.NVToast;
import com.zalterix.util.http.ApiRequest;
import com.zalterix.util.http.ApiResponseListener;
import com.zalterix.util.http.ApiService;
import com.zalterix.util.http.NameValuePair;
import com.zalterix.util.statistics.StatisticsService;

import java.util.List;

/**
 * Headless: starts a one-to-one chat with a user, opening (or creating) the thread through the API
 * and then the chat screen. The "Source" argument names where the chat was started from.
 */
public class ChatInviteFragment extends NVFragment {

    /**
     * The server either returns an existing thread with this user or creates one; the same call
     * serves both cases.
     */
    public void startChat(String uid) {
        ApiService api = getService("api");
        api.exec(ApiRequest.builder().chatServer().post().path("/chat/thread").param("inviteeUid", uid).build(),
                new ApiResponseListener<JsonNode>(JsonNode.class) {
                    @Override
                    public void onFinish(ApiRequest req, JsonNode resp) throws Exception {
                        // A detached fragment drops the answer: no statistics event and no screen.
                        if (getActivity() == null) return;
                        // Only the response's "thread" node is mapped; the rest of the JSON is
                        // ignored.
                        ChatThread thread = JacksonUtils.mapper.treeToValue(resp.get("thread"), ChatThread.class);
                        ((StatisticsService) getService("statistics")).event("Start Chat").source(getStringParam("Source"));
                        Intent intent = FragmentWrapperActivity.intent(ChatFragment.class);
                        // The chat screen gets both the thread id and the whole thread as JSON, so
                        // it can show the thread before loading it again.
                        intent.putExtra("id", thread.id());
                        intent.putExtra("thread", JacksonUtils.writeAsString(thread));
                        startActivity(intent);
                    }

                    @Override
                    public void onFail(ApiRequest req, int statusCode, List<NameValuePair> headers, String message,
                                       ApiResponse resp, Throwable t) {
                        // The server's message is shown as it is, as a long toast.
                        if (getActivity() != null) NVToast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    }
                });
    }
}
