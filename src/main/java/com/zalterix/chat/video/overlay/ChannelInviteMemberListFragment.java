/*
 * Lists the thread's members except the signed-in user as a multiple-choice list, loaded once each
 * time the view is created. The invite button gathers the checked members' uids and posts them
 * with the channel type; on success it toasts, sets RESULT_OK and finishes the activity. A failure
 * of either request shows the server's message in a long toast.
 */
package com.zalterix.chat.video.overlay;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalterix.account.AccountService;
import com.zalterix.amino.R;
import com.zalterix.app.NVFragment;
import com.zalterix.chat.ThreadResponse;
import com.zalterix.model.User;
import com.zalterix.model.api.ApiResponse;
import com.zalterix.util.NVToast;
import com.zalterix.util.Utils;
import com.zalterix.util.http.ApiRequest;
import com.zalterix.util.http.ApiResponseListener;
import com.zalterix.util.http.ApiService;
import com.zalterix.util.http.NameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * The thread's other members (params "id", "channel_type"), to pick and invite into the channel:
 * the thread's membersSummary from GET /chat/thread/{id}, then POST /chat/thread/{id}/vvchat-invitation; the screen closes
 * with RESULT_OK once they are invited.
 */
public class ChannelInviteMemberListFragment extends NVFragment {
    /**
     * Holds the users in the same order as the adapter's rows, so one list position indexes both.
     */
    private final List<User> members = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ListView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_rtc_user_list, container, false);
        ((TextView) v.findViewById(R.id.list_title)).setText(R.string.rtc_invite_title);
        // With CHOICE_MODE_MULTIPLE this row layout shows a check mark that the ListView tracks by
        // position.
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_multiple_choice);
        list = v.findViewById(R.id.user_list);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(adapter);
        Button invite = v.findViewById(R.id.list_action);
        invite.setText(R.string.rtc_invite);
        invite.setVisibility(View.VISIBLE);
        invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invite();
            }
        });
        // Runs on every view creation; the list stays empty until the response arrives.
        load();
        return v;
    }

    private void load() {
        // Read before the request so the response can drop the user's own entry.
        final String me = ((AccountService) getService("account")).getUserId();
        ApiService api = getService("api");
        api.exec(ApiRequest.builder().chatServer().path("/chat/thread/" + getStringParam("id")).build(),
                new ApiResponseListener<ThreadResponse>(ThreadResponse.class) {
                    @Override
                    public void onFinish(ApiRequest req, ThreadResponse resp) throws Exception {
                        // Both are cleared together so a reload neither duplicates rows nor breaks
                        // the position match.
                        members.clear();
                        adapter.clear();
                        for (User u : resp.thread.membersSummary) {
                            if (Utils.isEquals(u.uid, me)) continue;
                            members.add(u);
                            adapter.add(u.nickname());
                        }
                    }

                    @Override
                    public void onFail(ApiRequest req, int statusCode, List<NameValuePair> headers, String message,
                                       ApiResponse resp, Throwable t) {
                        // The fragment may be detached when the response arrives; then no toast is
                        // shown.
                        if (getActivity() != null) NVToast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void invite() {
        List<String> uids = new ArrayList<>();
        // Positions without an entry read false. Example: with members A, B, C and rows 0 and 2
        // checked, uids holds A's and C's.
        SparseBooleanArray checked = list.getCheckedItemPositions();
        for (int i = 0; i < members.size(); i++) {
            if (checked.get(i)) uids.add(members.get(i).uid);
        }
        // Nothing checked sends no request and leaves the screen open.
        if (uids.isEmpty()) return;
        ApiService api = getService("api");
        // The uids go as one comma-joined string such as "u1,u3"; the channel_type param is sent
        // as channelType.
        api.exec(ApiRequest.builder().chatServer().post().path("/chat/thread/" + getStringParam("id") + "/vvchat-invitation")
                        .param("uids", TextUtils.join(",", uids))
                        .param("channelType", String.valueOf(getIntParam("channel_type"))).build(),
                new ApiResponseListener<JsonNode>(JsonNode.class) {
                    @Override
                    public void onFinish(ApiRequest req, JsonNode resp) throws Exception {
                        // When detached, the invitation has been sent but nothing is shown or
                        // closed.
                        if (getActivity() == null) return;
                        NVToast.makeText(getActivity(), R.string.rtc_invited, Toast.LENGTH_SHORT).show();
                        // RESULT_OK tells the launching screen invitations went out; nothing is
                        // set on failure.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }

                    @Override
                    public void onFail(ApiRequest req, int statusCode, List<NameValuePair> headers, String message,
                                       ApiResponse resp, Throwable t) {
                        if (getActivity() != null) NVToast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    }
                });
    }
}
