/*
 * Shows three radio options, preselected from the action ScreenRoomService currently holds, and
 * turns a pick into a POST to the chat server for the thread. On success the thread returned by
 * the server goes back to the service, which rereads the action and notifies its listeners. A
 * failure shows the server's message as a toast.
 */
package com.zalterix.chat.screenroom;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalterix.amino.R;
import com.zalterix.app.NVFragment;
import com.zalterix.model.ChatThread;
import com.zalterix.model.api.ApiResponse;
import com.zalterix.notification.Notification;
import com.zalterix.util.JacksonUtils;
import com.zalterix.util.NVToast;
import com.zalterix.util.http.ApiRequest;
import com.zalterix.util.http.ApiResponseListener;
import com.zalterix.util.http.ApiService;
import com.zalterix.util.http.NameValuePair;

import java.util.List;

/**
 * How participants join the screening room of the thread (param "thread"): one of the permission
 * actions 1-3. A choice is saved on the server in the thread, then given to ScreenRoomService and
 * announced as the thread's "update".
 */
public class ScreenRoomPermissionFragment extends NVFragment {
    /**
     * Position matters: index i holds the radio id for action i + 1.
     */
    private static final int[] OPTIONS = {R.id.permission_action_1, R.id.permission_action_2, R.id.permission_action_3};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.screen_room_permission_layout, container, false);
        final ChatThread thread = JacksonUtils.readAs(getStringParam("thread"), ChatThread.class);
        final ScreenRoomService screenRoom = getService("screenRoom");
        final RadioGroup options = v.findViewById(R.id.permission_actions);
        int action = screenRoom.getPermissionAction();
        // Actions outside 1-3 leave nothing checked; action 2 checks OPTIONS[1]. Checking before
        // the listener is attached keeps this preselection from triggering a save.
        if (action >= 1 && action <= OPTIONS.length) options.check(OPTIONS[action - 1]);
        options.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for (int i = 0; i < OPTIONS.length; i++) {
                    // A match at index 0 sends action 1; without a parsed thread there is no id,
                    // so nothing is saved.
                    if (OPTIONS[i] == checkedId && thread != null) save(thread.id(), i + 1, screenRoom);
                }
            }
        });
        return v;
    }

    private void save(String threadId, int action, final ScreenRoomService screenRoom) {
        ApiRequest req = ApiRequest.builder().chatServer().post()
                .path("/chat/thread/" + threadId + "/screening-room-permission").param("action", String.valueOf(action)).build();
        ((ApiService) getService("api")).exec(req, new ApiResponseListener<JsonNode>(JsonNode.class) {
            @Override
            public void onFinish(ApiRequest req, JsonNode resp) throws Exception {
                // The action is taken from the thread in the server's reply, not from the local
                // choice.
                ChatThread updated = JacksonUtils.mapper.treeToValue(resp.get("thread"), ChatThread.class);
                screenRoom.updateChatThreadInfo(updated);
                // The service is updated even if the fragment has since been removed; only the
                // notification waits on it still being added.
                if (isAdded()) sendNotification(new Notification("update", updated));
            }

            @Override
            public void onFail(ApiRequest req, int statusCode, List<NameValuePair> headers, String message, ApiResponse resp, Throwable t) {
                // Same guard as on success, since getContext() returns null once the fragment is
                // detached.
                if (isAdded()) NVToast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
