package com.zalterix;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalterix.app.FragmentWrapperActivity;
import com.zalterix.chat.ChatFragment;
import com.zalterix.chat.ChatListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Not a test: the start of the chat thread screen under Robolectric (the host). It starts the API
 * server replacement, signs in -Duid (default u1), opens FragmentWrapperActivity with ChatFragment
 * for -Dthread (default t1) and prints the visible views. Run it with
 * mvn -o test -Dtest=ChatScreenLauncher -Dthread=t1 -Duid=u1
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenLauncher {

    @Test
    public void launch() throws Exception {
        TestSupport.start(System.getProperty("uid", "u1"));
        Intent intent = FragmentWrapperActivity.intent(ChatFragment.class).putExtra("id", System.getProperty("thread", "t1"));
        ActivityController<FragmentWrapperActivity> screen = Robolectric.buildActivity(FragmentWrapperActivity.class, intent).setup();
        TestSupport.waitFor(() -> {
            ChatFragment chat = (ChatFragment) screen.get().getSupportFragmentManager().findFragmentByTag("fragment");
            ChatListFragment list = (ChatListFragment) chat.getChildFragmentManager().findFragmentByTag("chatList");
            // the messages, or the toast of a thread that refuses them to an outsider
            return chat.getThread() != null && (list.getLatestMessageTime() != null || ShadowToast.shownToastCount() > 0);
        });
        ShadowLooper.idleMainLooper();
        print(screen.get().getWindow().getDecorView(), "");
        TestSupport.server.stop();
    }

    static void print(View v, String indent) {
        if (!v.isShown()) return;
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "-";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + id + " " + v.getClass().getSimpleName() + text);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
