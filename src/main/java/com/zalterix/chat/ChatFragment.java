/*
 * Screen for one chat thread. On first creation it adds a message list and an input bar as child
 * fragments, each with its own copy of the arguments. It shows the thread parsed from the "thread"
 * param at once, then fetches /chat/thread/{id} and replaces it. setThread is the single place the
 * thread changes: it updates the title and tells every child that implements Listener. An "update"
 * notification for the same id takes the same path.
 */
package com.zalterix.chat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalterix.amino.R;
import com.zalterix.app.NVFragment;
import com.zalterix.model.ChatThread;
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

import java.util.List;

/**
 * A chat thread's screen: the thread's messages ("chatList") above its input bar ("chatInput"). It
 * holds the thread, shown at once from the "thread" param when there is one and then loaded from
 * the server by the "id" param, and tells its children that are Listeners whenever it changes.
 */
public class ChatFragment extends NVFragment implements NotificationListener {

    /**
     * A child told that the screen's thread has changed.
     */
    public interface Listener {
        void onThreadChanged();
    }

    /**
     * Null until a "thread" param or the server supplies one; children read it through getThread.
     */
    private ChatThread thread;
    private TextView title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Parsed from the "thread" param, which may be missing when only "id" is given.
        thread = JacksonUtils.readAs(getStringParam("thread"), ChatThread.class);
        // After a restore, the FragmentManager recreates the children under their tags, so adding
        // them again would create duplicates.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.chat_list_container, child(new ChatListFragment()), "chatList")
                    .add(R.id.chat_input_container, child(new ChatInputFragment()), "chatInput")
                    .commit();
        }
        ApiService api = getService("api");
        // The thread is fetched on every onCreate, including after a restore, so it can replace a
        // stale param.
        api.exec(ApiRequest.builder().path("/chat/thread/" + getStringParam("id")).build(),
                new ApiResponseListener<JsonNode>(JsonNode.class) {
                    @Override
                    public void onFinish(ApiRequest req, JsonNode resp) throws Exception {
                        setThread(JacksonUtils.mapper.treeToValue(resp.get("thread"), ChatThread.class));
                    }

                    @Override
                    public void onFail(ApiRequest req, int statusCode, List<NameValuePair> headers, String message,
                                       ApiResponse resp, Throwable t) {
                        NVToast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    }
                });
    }

    private Fragment child(Fragment f) {
        // A copy, so that each child reads the same "id" and "thread" without sharing the Bundle.
        // With no arguments, children fall back to the activity's intent through
        // NVFragment.params.
        f.setArguments(getArguments() == null ? null : new Bundle(getArguments()));
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.chat_fragment_layout, container, false);
        title = v.findViewById(R.id.thread_title);
        // thread may still be null here if neither the param nor the server has supplied it.
        if (thread != null) title.setText(thread.title);
        return v;
    }

    public ChatThread getThread() {
        return thread;
    }

    private void setThread(ChatThread thread) {
        this.thread = thread;
        // title is null before onCreateView; the view then takes its text from the field set
        // above.
        if (title != null) title.setText(thread.title);
        // The field is set first, so a child that calls getThread in onThreadChanged already sees
        // the new thread.
        for (Fragment f : getChildFragmentManager().getFragments()) {
            if (f instanceof Listener) ((Listener) f).onThreadChanged();
        }
    }

    /**
     * An "update" of this thread (such as having joined it) replaces the thread held here.
     */
    @Override
    public void onNotification(Notification notification) {
        // Only an "update" whose id equals this screen's "id" param and that carries a ChatThread
        // replaces the thread.
        if ("update".equals(notification.action) && notification.obj instanceof ChatThread
                && Utils.isEquals(notification.id, getStringParam("id"))) {
            setThread((ChatThread) notification.obj);
        }
    }
}
