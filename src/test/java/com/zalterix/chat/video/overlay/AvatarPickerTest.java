/*
 * Exercises the prop picker in RtcMainActivity and in AvatarPickerActivity under Robolectric with
 * an 800 by 600 dp screen. The tests open the picker from a channel, make an avatar from the
 * camera or from a picked photo, select it, keep it across a relaunch, and delete it with a long
 * tap. openPicker builds the channel screen for t1 as creator, waits until the picker has sets and
 * the props button shows, then clicks it. picker() reaches the picker through the videoOverlay
 * fragment, its chat list and the chatPicker child tag, and strip() reads one ViewPager page as a
 * RecyclerView. Avatar progress is driven by advancing the main looper by PropLoopManager.INTERVAL
 * and waiting for each status in turn.
 */
package com.zalterix.chat.video.overlay;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zalterix.TestSupport;
import com.zalterix.amino.R;
import com.zalterix.chat.ChatListFragment;
import com.zalterix.chat.p2a.AvatarPickerActivity;
import com.zalterix.chat.rtc.RtcService;
import com.zalterix.chat.video.RtcMainActivity;
import com.zalterix.chat.video.overlay.prop.PropLoopManager;
import com.zalterix.config.ConfigService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import stubs.RtcStandIn;

import static com.zalterix.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
public class AvatarPickerTest {
    /**
     * Base64 bytes that createAvatarFromPhoto decodes and writes to me.png as the picked photo.
     */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR42mNI250FRwzEcQCB8hixB0sStAAAAABJRU5ErkJggg==";

    static String selected(VideoOverlyPropPickerBaseFragment picker) {
        // Returns null when nothing is selected, so tests can assert on an empty selection
        // directly.
        PropInfo p = picker.propInfoManager.getSelectedProp();
        return p == null ? null : p.id;
    }

    static RecyclerView strip(View root, int page) {
        ViewPager pager = root.findViewById(R.id.viewpager);
        // getChildAt returns null until the page exists, which createAvatarFromPhoto waits on;
        // children are taken to be in page order.
        return (RecyclerView) pager.getChildAt(page);
    }

    /**
     * Kept as a controller, not an activity, so the relaunch test can pause, stop and destroy the
     * screen.
     */
    ActivityController<RtcMainActivity> screen;

    /** The channel screen of t1 as its creator, once its prop picker has the sets; then the picker opened. */
    VideoOverlyPropPickerBaseFragment openPicker(int type, boolean relaunch) {
        Intent intent = new Intent(TestSupport.app(), RtcMainActivity.class).putExtra("id", "t1")
                .putExtra(RtcMainActivity.KEY_CHANNEL_TYPE, type).putExtra("creator", true)
                .putExtra(RtcMainActivity.KEY_IS_RELAUNCH, relaunch);
        screen = Robolectric.buildActivity(RtcMainActivity.class, intent).setup();
        // Clicking before all three hold, picker attached, sets loaded and props button visible,
        // would find nothing to open.
        waitFor(() -> picker() != null && !picker().propInfoManager.getPropInfoSets().isEmpty()
                && screen.get().findViewById(R.id.video_props).isShown());
        assertTrue(screen.get().findViewById(R.id.top_buttons).isShown());
        screen.get().findViewById(R.id.video_props).performClick();
        // One second of looper time lets the opening finish before the picker is returned.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return picker();
    }

    VideoOverlyPropPickerBaseFragment picker() {
        VideoOverLayTabFragment overlay = (VideoOverLayTabFragment) screen.get().getSupportFragmentManager()
                .findFragmentByTag("videoOverlay");
        ChatListFragment list = overlay == null ? null : overlay.getChatListFragment();
        // Each step is null until its fragment attaches, and the wait in openPicker depends on
        // that null.
        return list == null ? null : (VideoOverlyPropPickerBaseFragment) list.getChildFragmentManager().findFragmentByTag("chatPicker");
    }

    @Test
    public void videoChannelPickerHasFacePropsMutesWhatIsSentAndMakesAnAvatarOfTheCamera() throws Exception {
        RtcStandIn.reset();
        SharedPreferences prefs = TestSupport.start("u1").getService("prefs");
        // Community 5 is stored before the manager is prepared with it; the camera avatar made
        // later is expected to get the id a-u1-5.
        prefs.edit().putInt(ConfigService.KEY_COMMUNITY_ID, 5).commit();
        PropInfoManagerTest.manager("all", 5);
        final VideoOverlyPropPickerBaseFragment picker = openPicker(4, false);
        // Waits until the a-robot prop reports download status 2 before reading the strips.
        waitFor(() -> picker.getDownloadStatus(picker.propInfoManager.getPropById("a-robot")).downloadStatus == 2);
        assertNull(RtcStandIn.character);
        assertNull(selected(picker));
        // Page 1 holds four items, the first of them the empty item.
        assertEquals(4, strip(picker.getView(), 1).getAdapter().getItemCount());
        assertTrue(strip(picker.getView(), 1).findViewHolderForAdapterPosition(0).itemView instanceof PropPickerItemEmpty);

        // open: the top buttons go and the video sent to others stops, its status and the camera stay
        assertFalse(screen.get().findViewById(R.id.top_buttons).isShown());
        assertTrue(RtcStandIn.videoSendMuted);
        assertFalse(((RtcService) TestSupport.app().getService("rtc")).getMainChannelLocalUserWrapper().userStatus.isVideoMuted());
        // The first item on page 0 makes an avatar from the camera: it uploads photo.png under
        // p2a/a-u1-5 and starts no activity.
        strip(picker.getView(), 0).findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> picker.propInfoManager.getPropById("a-u1-5") != null);
        assertTrue(TestSupport.server.state.get("files").has("p2a/a-u1-5/photo.png"));
        assertNull(shadowOf(screen.get()).getNextStartedActivity());

        View drawer = picker.getView();
        // A drag at x 10 from y 10 to 110 through down, move and up closes the drawer; obtain
        // takes downTime, eventTime, action, x, y and metaState.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 110}, {MotionEvent.ACTION_UP, 110}}) {
            drawer.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 10, e[1], 0));
        }
        // After one second of looper time the picker is hidden, the top buttons are back and the
        // sent video is unmuted.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(picker.isHidden());
        assertTrue(screen.get().findViewById(R.id.top_buttons).isShown());
        assertFalse(RtcStandIn.videoSendMuted);
    }

    @Test
    public void avatarMadeInTheChannelIsKeptOnRelaunch() throws Exception {
        RtcStandIn.reset();
        TestSupport.start("u1");
        final VideoOverlyPropPickerBaseFragment picker = openPicker(3, false);
        // With type 3 the picker loads a single set.
        assertEquals(1, picker.propInfoManager.getPropInfoSets().size());
        strip(picker.getView(), 0).findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> picker.propInfoManager.getPropById("a-u1-5") != null);
        // Each round advances the looper by one INTERVAL and waits for the new avatar's status to
        // reach 2, then 3.
        for (int status = 2; status <= 3; status++) {
            ShadowLooper.idleMainLooper(PropLoopManager.INTERVAL, TimeUnit.MILLISECONDS);
            final int expected = status;
            waitFor(() -> picker.propInfoManager.getPropById("a-u1-5").status == expected);
        }
        // The new avatar's cell appears at position 5, and tapping it selects the avatar.
        waitFor(() -> strip(picker.getView(), 0).findViewHolderForAdapterPosition(5) != null);
        strip(picker.getView(), 0).findViewHolderForAdapterPosition(5).itemView.performClick();
        waitFor(() -> "a-u1-5".equals(selected(picker)));

        // Destroying the screen must leave the sent video unmuted.
        screen.pause().stop().destroy();
        assertFalse(RtcStandIn.videoSendMuted);
        // Relaunching with KEY_IS_RELAUNCH must restore the selection, with the character's second
        // element pointing at the avatar's final.bundle.
        VideoOverlyPropPickerBaseFragment again = openPicker(3, true);
        assertEquals("a-u1-5", selected(again));
        assertTrue(RtcStandIn.character.elements.get(1).endsWith("p2aa-u1-5/final.bundle"));
    }

    @Test
    public void defaultAvatarThenPickAndConfirm() throws Exception {
        TestSupport.start("u1");
        // With pick_avatar_only, the picker starts with a-robot selected and named Robot.
        AvatarPickerActivity a = Robolectric.buildActivity(AvatarPickerActivity.class,
                new Intent().putExtra("pick_avatar_only", true)).setup().get();
        final VideoOverlyPropPickerDefaultSelectorFragment picker = (VideoOverlyPropPickerDefaultSelectorFragment)
                a.getSupportFragmentManager().findFragmentByTag("avatarPicker");
        waitFor(() -> "a-robot".equals(selected(picker)));
        assertEquals("Robot", picker.selectedPropName);
        final RecyclerView strip = strip(picker.getView(), 0);
        ShadowLooper.idleMainLooper();
        // idleMainLooper lets the strip lay out its five items before view holders are looked up.
        assertEquals(5, strip.getAdapter().getItemCount());
        // Picking position 2, a-u1-ready, loads its bundle into the character, but nothing is
        // saved to the mask manager until confirm.
        strip.findViewHolderForAdapterPosition(2).itemView.performClick();
        waitFor(() -> "a-u1-ready".equals(selected(picker)));
        assertTrue(RtcStandIn.character.elements.get(1).endsWith("p2aa-u1-ready/final.bundle"));
        assertNull(new PropInfoManager(TestSupport.app(), "mask").getSelectedProp());
        // Confirm returns RESULT_OK, finishes the activity and saves a-u1-ready as the mask
        // selection.
        a.findViewById(R.id.avatar_picker_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        assertEquals("a-u1-ready", new PropInfoManager(TestSupport.app(), "mask").getSelectedProp().id);

        // a long tap asks, then deletes the avatar on the server and clears the selection
        strip.findViewHolderForAdapterPosition(2).itemView.performLongClick();
        ViewGroup buttons = ShadowDialog.getLatestDialog().findViewById(R.id.alert_buttons);
        // The second alert button confirms: the selection, the character and the name clear at
        // once, the server set drops to four items and the strip follows.
        buttons.getChildAt(1).performClick();
        assertNull(selected(picker));
        assertNull(RtcStandIn.character);
        assertEquals("None", picker.selectedPropName);
        waitFor(() -> strip.getAdapter().getItemCount() == 4);
        assertEquals(4, TestSupport.server.state.get("propSets").get(0).get("items").size());
    }

    @Test
    public void createAvatarFromPhoto() throws Exception {
        TestSupport.start("u1");
        // Started with no extras, unlike the pick-only case above.
        AvatarPickerActivity a = Robolectric.buildActivity(AvatarPickerActivity.class).setup().get();
        final VideoOverlyPropPickerDefaultSelectorFragment picker = (VideoOverlyPropPickerDefaultSelectorFragment)
                a.getSupportFragmentManager().findFragmentByTag("avatarPicker");
        waitFor(() -> strip(picker.getView(), 0) != null);
        final RecyclerView strip = strip(picker.getView(), 0);
        ShadowLooper.idleMainLooper();
        // Position 0 starts a pick activity for result, which the test answers with a file URI for
        // me.png.
        strip.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        File file = new File(a.getCacheDir(), "me.png");
        Files.write(file.toPath(), Base64.getDecoder().decode(PNG));
        Uri photo = Uri.fromFile(file);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        // Six items once the photo avatar is added, and its cell at position 5 shows progress at
        // first.
        waitFor(() -> strip.getAdapter().getItemCount() == 6);
        final PropInfo made = picker.propInfoManager.getPropById("a-u1-5");
        ShadowLooper.idleMainLooper();
        View cell = strip.findViewHolderForAdapterPosition(5).itemView;
        assertEquals(View.VISIBLE, cell.findViewById(R.id.item_progress).getVisibility());
        for (int status = 2; status <= 3; status++) {
            ShadowLooper.idleMainLooper(PropLoopManager.INTERVAL, TimeUnit.MILLISECONDS);
            final int expected = status;
            waitFor(() -> made.status == expected);
        }
        // After status 3 and an idle looper, progress is hidden and the status mark is visible.
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, cell.findViewById(R.id.item_progress).getVisibility());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.item_status).getVisibility());
    }
}
