/*
 * showKickDialog asks for confirmation first. Only the positive button calls kick. kick sends the
 * request with the thread and user ids in the path and reports the outcome with a toast. Nothing
 * local changes on success.
 */
package com.zalterix.chat.video;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalterix.amino.R;
import com.zalterix.model.ChatThread;
import com.zalterix.model.User;
import com.zalterix.model.api.ApiResponse;
import com.zalterix.util.NVToast;
import com.zalterix.util.Utils;
import com.zalterix.util.dialog.AlertDialog;
import com.zalterix.util.http.ApiRequest;
import com.zalterix.util.http.ApiResponseListener;
import com.zalterix.util.http.ApiService;
import com.zalterix.util.http.NameValuePair;

import java.util.List;

/**
 * Removes a user from a chat thread, after asking: POST /chat/thread/{id}/member/{uid}/kick.
 */
public class KickUserHelper {
    private final Context context;
    private final ChatThread thread;

    public KickUserHelper(Context context, ChatThread thread) {
        this.context = context;
        this.thread = thread;
    }

    public void showKickDialog(final User user) {
        AlertDialog dlg = new AlertDialog(context);
        // The title names the user through their nickname.
        dlg.setTitle(context.getString(R.string.rtc_kick_confirm, user.nickname()));
        // Cancel has no action attached.
        dlg.addButton(R.string.cancel, AlertDialog.STYLE_NEGATIVE, null);
        dlg.addButton(R.string.rtc_kick, AlertDialog.STYLE_POSITIVE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request goes out only after the user confirms in the dialog.
                kick(user);
            }
        });
        dlg.show();
    }

    private void kick(final User user) {
        ApiService api = Utils.getNVContext(context).getService("api");
        // The request has no body. The thread id and the user uid alone identify whom to remove.
        api.exec(ApiRequest.builder().chatServer().post().path("/chat/thread/" + thread.id() + "/member/" + user.uid + "/kick").build(),
                new ApiResponseListener<JsonNode>(JsonNode.class) {
                    @Override
                    public void onFinish(ApiRequest req, JsonNode resp) throws Exception {
                        // Success shows a short toast naming the removed user.
                        NVToast.makeText(context, context.getString(R.string.rtc_kicked, user.nickname()), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFail(ApiRequest req, int statusCode, List<NameValuePair> headers, String message,
                                       ApiResponse resp, Throwable t) {
                        // Failure shows the server's message for longer.
                        NVToast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }
                });
    }
}
