package com.zalterix;

import android.content.Intent;

import com.zalterix.chat.video.RtcMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import stubs.RtcStandIn;

/**
 * Not a test: the start of the channel screen under Robolectric (the host). It starts the API
 * server replacement, signs in -Duid (default u1), opens RtcMainActivity for -Dthread (default t1,
 * its JSON in the "thread" extra as the chat screen gives it) and -Dtype (1 voice, 3 avatar,
 * 4 video, 5 screening room; default 1) as its creator (-Dcreator=true, the default) or in its
 * audience (-Dcreator=false: another member, -Dhost, default u2, has started the channel on the
 * signalling stand-in), and prints the visible views.
 * mvn -o -q test -Dtest=ChannelScreenLauncher -Dthread=t1 -Dtype=4 -Duid=u1 -Dcreator=true
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelScreenLauncher {

    @Test
    public void launch() throws Exception {
        RtcStandIn.reset();
        TestSupport.start(System.getProperty("uid", "u1"));
        String thread = System.getProperty("thread", "t1");
        int type = Integer.parseInt(System.getProperty("type", "1"));
        boolean creator = Boolean.parseBoolean(System.getProperty("creator", "true"));
        if (!creator) TestSupport.present(System.getProperty("host", "u2"), thread, type);
        Intent intent = new Intent(TestSupport.app(), RtcMainActivity.class).putExtra("id", thread)
                .putExtra("thread", TestSupport.server.threadFor(thread, System.getProperty("uid", "u1")).toString())
                .putExtra(RtcMainActivity.KEY_CHANNEL_TYPE, type).putExtra("creator", creator)
                .putExtra(RtcMainActivity.KEY_PREVIEW_MODE, !creator);
        ActivityController<RtcMainActivity> screen = Robolectric.buildActivity(RtcMainActivity.class, intent).setup();
        TestSupport.waitFor(() -> screen.get().getThread() != null
                && !screen.get().findViewById(com.zalterix.amino.R.id.rtc_landing).isShown());
        ShadowLooper.idleMainLooper();
        ChatScreenLauncher.print(screen.get().getWindow().getDecorView(), "");
        TestSupport.server.stop();
    }
}
