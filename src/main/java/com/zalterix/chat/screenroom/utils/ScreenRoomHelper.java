package com.zalterix.chat.screenroom.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalterix.account.AccountService;
import com.zalterix.amino.R;
import com.zalterix.app.NVApplication;
import com.zalterix.app.NVContext;
import com.zalterix.chat.signalling.SignallingChannel;
import com.zalterix.model.ChatThread;
import com.zalterix.model.api.ApiResponse;
import com.zalterix.notification.Notification;
import com.zalterix.util.Callback;
import com.zalterix.util.JacksonUtils;
import com.zalterix.util.NVToast;
import com.zalterix.util.Utils;
import com.zalterix.util.dialog.AlertDialog;
import com.zalterix.util.http.ApiRequest;
import com.zalterix.util.http.ApiResponseListener;
import com.zalterix.util.http.ApiService;
import com.zalterix.util.http.NameValuePair;

import java.util.List;

/**
 * Becoming a participant of a channel: who may, the confirmation, and joining the chat thread
 * first.
 */
public class ScreenRoomHelper {
    /**
     * The permission action of a screening room whose thread sets none.
     */
    public static final int DEFAULT_PERMISSION_ACTION = 1;

    private final Context context;
    private final NVContext nvContext;

    public ScreenRoomHelper(Context context) {
        this.context = context;
        this.nvContext = Utils.getNVContext(context);
    }

    public int getDefaultScreenRoomPermission() {
        return DEFAULT_PERMISSION_ACTION;
    }

    /**
     * One-to-one and group threads let every signed-in user in; other threads only the uids of
     * their "avchatMemberUidList" when it is not empty.
     */
    public boolean checkPermission(String uid, ChatThread chatThread) {
        if (chatThread == null) return true;
        if (TextUtils.isEmpty(uid)) return false;
        if (chatThread.type == 0 || chatThread.type == 1) return true;
        JsonNode list = JacksonUtils.nodePath(chatThread.extensions, "avchatMemberUidList");
        if (list == null || list.size() == 0) return true;
        for (JsonNode id : list) {
            if (Utils.isEqualsNotNull(uid, id.textValue())) return true;
        }
        return false;
    }

    /**
     * Asks before the user presents in the channel; onConfirm runs on "join", onCancel (if any)
     * on "cancel".
     */
    public void showPromoteToPresenterDialog(SignallingChannel channel, ChatThread chatThread,
                                             final Callback onConfirm, final Callback onCancel) {
        AlertDialog dialog = new AlertDialog(context);
        boolean voice = channel != null && channel.channelType == 1;
        dialog.setMessage(context.getString(voice ? R.string.rtc_promote_message_voice : R.string.rtc_promote_message_video));
        dialog.addButton(R.string.rtc_promote_cancel, AlertDialog.STYLE_NEGATIVE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onCancel != null) onCancel.call(null);
            }
        });
        dialog.addButton(R.string.rtc_promote_join, AlertDialog.STYLE_POSITIVE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm.call(null);
            }
        });
        dialog.show();
    }

    /**
     * Makes the user a member of the thread (answers TRUE at once when already one); the joined
     * thread is announced as "update". A failure is shown and answers FALSE.
     */
    public void requestToJoinChatThread(final ChatThread chatThread, final Callback<Boolean> callback) {
        if (chatThread == null || chatThread.membershipStatus == 1) {
            callback.call(true);
            return;
        }
        AccountService account = nvContext.getService("account");
        ApiRequest req = ApiRequest.builder().chatServer().post()
                .path("/chat/thread/" + chatThread.id() + "/member/" + account.getUserId()).build();
        ApiService api = nvContext.getService("api");
        api.exec(req, new ApiResponseListener<ApiResponse>(ApiResponse.class) {
            @Override
            public void onFinish(ApiRequest req, ApiResponse resp) throws Exception {
                ChatThread updated = (ChatThread) chatThread.clone();
                updated.membershipStatus = 1;
                ((NVApplication) context.getApplicationContext()).sendNotification(new Notification("update", updated));
                callback.call(true);
            }

            @Override
            public void onFail(ApiRequest req, int statusCode, List<NameValuePair> headers, String message,
                               ApiResponse resp, Throwable t) {
                NVToast.makeText(context, message, Toast.LENGTH_LONG).show();
                callback.call(false);
            }
        });
    }
}
