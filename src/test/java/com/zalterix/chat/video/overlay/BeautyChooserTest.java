/*
 * Robolectric tests of the beauty and props drawers on the channel screen. Each test opens
 * RtcMainActivity as creator of t1, taps a bottom-bar button, then drives the drawer's filter
 * list, tabs, sliders, back key or a drag gesture. Results are checked on the BeautyFilterStub the
 * RTC manager last used, on RtcStandIn's static fields, and on which fragments are hidden. Each
 * test calls RtcStandIn.reset() and TestSupport.start before open, and open stores the activity
 * controller that the child and filter helpers read.
 */
package com.zalterix.chat.video.overlay;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.zalterix.TestSupport;
import com.zalterix.amino.R;
import com.zalterix.chat.ChatListFragment;
import com.zalterix.chat.rtc.RtcService;
import com.zalterix.chat.video.RtcMainActivity;
import com.zalterix.video.filter.BeautyFilterStub;
import com.zalterix.widget.NVPagerTabLayout;
import com.zalterix.widget.NVViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubs.RtcStandIn;

import static com.zalterix.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
public class BeautyChooserTest {
    /**
     * Set by each call to open; child reads fragments from the activity it holds, and the first
     * test destroys the activity through it before relaunching.
     */
    ActivityController<RtcMainActivity> screen;

    /** The channel screen of t1 (video) as its creator, or relaunched, with a drawer opened from the input. */
    Fragment open(boolean relaunch, int button, String tag) {
        // Channel type 4 with the creator flag; relaunch only changes KEY_IS_RELAUNCH, so both
        // launches in a test target the same thread.
        Intent intent = new Intent(TestSupport.app(), RtcMainActivity.class).putExtra("id", "t1")
                .putExtra(RtcMainActivity.KEY_CHANNEL_TYPE, 4).putExtra("creator", true)
                .putExtra(RtcMainActivity.KEY_IS_RELAUNCH, relaunch);
        screen = Robolectric.buildActivity(RtcMainActivity.class, intent).setup();
        // Polls until the drawer fragment exists under the chat list and its opening button is on
        // screen; child returns null while any fragment along the path is missing, so this check
        // never throws while the screen is still building.
        waitFor(() -> child(tag) != null && screen.get().findViewById(button).isShown());
        assertTrue(child(tag).isHidden());
        // The drawer starts hidden, and the click both shows it and hides the chat input; idling
        // the main looper lets those fragment changes run before they are checked.
        screen.get().findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(child("chatInput").isHidden());
        return child(tag);
    }

    /**
     * Walks from the videoOverlay fragment to its chat list and then to that list's child with the
     * given tag, stopping with null at the first missing link.
     */
    Fragment child(String tag) {
        VideoOverLayTabFragment overlay = (VideoOverLayTabFragment) screen.get().getSupportFragmentManager()
                .findFragmentByTag("videoOverlay");
        ChatListFragment list = overlay == null ? null : overlay.getChatListFragment();
        return list == null ? null : list.getChildFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Returns the first child of the drawer's view pager that is a FilterSelectorRecyclerView,
     * scanning from index 0 upward.
     */
    static RecyclerView filters(Fragment f) {
        NVViewPager pager = f.getView().findViewById(R.id.viewpager);
        for (int i = 0; ; i++) {
            if (pager.getChildAt(i) instanceof FilterSelectorRecyclerView) return (RecyclerView) pager.getChildAt(i);
        }
    }

    static SeekBar slider(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    @Test
    public void filterAndSlidersReachTheEngineAndComeBackOnRelaunch() throws Exception {
        RtcStandIn.reset();
        TestSupport.start("u1");
        Fragment beauty = open(false, R.id.video_beauty, "chatBeauty");
        assertTrue(screen.get().hasBeautyShown);
        RecyclerView filters = filters(beauty);
        // Picking adapter position 3 must put FILTERS_NAME[31] on both the engine object and
        // RtcStandIn.
        filters.findViewHolderForAdapterPosition(3).itemView.performClick();
        BeautyFilterStub engine = ((RtcService) TestSupport.app().getService("rtc")).getRtcManager().getLastTimeBeautyStub();
        assertEquals(BeautyFilterStub.FILTERS_NAME[31], engine.filterName);
        assertEquals(BeautyFilterStub.FILTERS_NAME[31], RtcStandIn.filterName);

        NVPagerTabLayout tabs = beauty.getView().findViewById(R.id.tabs);
        tabs.getChildTabAt(1).performClick();
        // The selected tab is drawn fully opaque and the other one at half alpha.
        assertEquals(1f, tabs.getChildTabAt(1).getAlpha(), 0);
        assertEquals(0.5f, tabs.getChildTabAt(0).getAlpha(), 0);
        // Slider progress reaches the engine divided by 100: 30 gives 0.3, 55 gives 0.55 and 100
        // gives 1.
        slider(beauty, R.id.beauty_smoother_seekbar).setProgress(30);
        slider(beauty, R.id.beauty_vface_seekbar).setProgress(55);
        slider(beauty, R.id.beauty_enlarger_seekbar).setProgress(100);
        assertEquals(0.3f, engine.beautySmooth, 1e-6);
        assertEquals(0.55f, engine.beautyThin, 1e-6);
        assertEquals(1f, RtcStandIn.beautyEnlargeEye, 1e-6);

        // back slides the drawer away and gives the input back
        screen.get().onBackPressed();
        // Idles 300 ms of main-looper time so the slide-away can finish before the hidden state is
        // checked.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(beauty.isHidden());
        assertFalse(child("chatInput").isHidden());
        assertFalse(screen.get().hasBeautyShown);

        // minimized and opened again from the floating window
        screen.pause().stop().destroy();
        Fragment again = open(true, R.id.video_beauty, "chatBeauty");
        RecyclerView restored = filters(again);
        for (int i = 0; i < 5; i++) {
            View mark = restored.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.item_filter_selected);
            assertEquals(i == 3, mark.getVisibility() == View.VISIBLE);
        }
        assertEquals(55, slider(again, R.id.beauty_vface_seekbar).getProgress());
    }

    @Test
    public void pickerDraggedDownGivesTheInputBack() throws Exception {
        RtcStandIn.reset();
        TestSupport.start("u1");
        Fragment picker = open(false, R.id.video_props, "chatPicker");
        View drawer = picker.getView();
        // Sends down at y 10, move to y 110 and up at y 110, all at x 10, which makes a 100 px
        // downward drag on the drawer's root view.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 110}, {MotionEvent.ACTION_UP, 110}}) {
            drawer.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 10, e[1], 0));
        }
        // The drawer is expected hidden and the chat input shown again once 300 ms of main-looper
        // time have passed.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(picker.isHidden());
        assertFalse(child("chatInput").isHidden());
    }
}
