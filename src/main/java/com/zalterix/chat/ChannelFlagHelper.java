/*
 * Reports a user in a live channel. flagUserInChannel builds and shows a dialog. Its submit button
 * sends POST /flag with the channel, the user, the two flags and the typed text, and the answer is
 * shown as a toast if the fragment still has a context. The message field points at the most
 * recent dialog's text box, which is what setHintLanguage changes.
 */
package com.zalterix.chat;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalterix.amino.R;
import com.zalterix.app.NVFragment;
import com.zalterix.model.User;
import com.zalterix.model.api.ApiResponse;
import com.zalterix.util.NVToast;
import com.zalterix.util.dialog.AlertDialog;
import com.zalterix.util.http.ApiRequest;
import com.zalterix.util.http.ApiResponseListener;
import com.zalterix.util.http.ApiService;
import com.zalterix.util.http.NameValuePair;

import java.util.List;

/**
 * Flags (reports) a user in a live channel: a dialog takes the reason in words, then POST /flag
 * sends it with the channel and the user; a toast tells the outcome.
 */
public class ChannelFlagHelper {
    private final NVFragment fragment;
    /**
     * Each call to flagUserInChannel replaces this with the new dialog's field; it is null until
     * the first call.
     */
    private EditText message;

    public ChannelFlagHelper(NVFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * @param flagVideo     the flag is about the video the user shows
     * @param targetNotHost the user is not the screening room's host
     */
    public void flagUserInChannel(final int ndcId, final User user, final int channelType, final String threadId,
                                  final int channelUid, final boolean flagVideo, final boolean targetNotHost) {
        // Needs the fragment attached, because the dialog is built on its context.
        final AlertDialog dialog = new AlertDialog(fragment.getContext());
        dialog.setContentView(R.layout.dialog_flag);
        message = dialog.findViewById(R.id.flag_message);
        dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.flag_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the request is sent; the typed text is still read from
                // the retained EditText below.
                dialog.dismiss();
                // Numbers and booleans go as strings, for example "true" or "false". targetUid is
                // null when no user is given.
                ApiRequest req = ApiRequest.builder().post().path("/flag")
                        .param("ndcId", String.valueOf(ndcId)).param("threadId", threadId)
                        .param("channelType", String.valueOf(channelType)).param("channelUid", String.valueOf(channelUid))
                        .param("targetUid", user == null ? null : user.uid).param("flagVideo", String.valueOf(flagVideo))
                        .param("targetNotHost", String.valueOf(targetNotHost)).param("message", message.getText().toString())
                        .build();
                ((ApiService) fragment.getService("api")).exec(req, new ApiResponseListener<JsonNode>(JsonNode.class) {
                    @Override
                    public void onFinish(ApiRequest req, JsonNode resp) {
                        // The answer can arrive after the fragment has been detached, when
                        // getContext() is null; the toast is skipped then.
                        if (fragment.getContext() != null) NVToast.makeText(fragment.getContext(), R.string.flag_sent, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onFail(ApiRequest req, int statusCode, List<NameValuePair> headers, String msg, ApiResponse resp, Throwable t) {
                        // On failure the message from the response is shown, with the longer toast
                        // duration.
                        if (fragment.getContext() != null) NVToast.makeText(fragment.getContext(), msg, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        dialog.show();
    }

    public void setHintLanguage(String hint) {
        // Does nothing before the first dialog has been built.
        if (message != null) message.setHint(hint);
    }
}
