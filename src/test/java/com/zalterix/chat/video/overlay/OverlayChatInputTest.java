/*
 * Drives RtcMainActivity under Robolectric through the chat input's bottom bars for several
 * channel types, as presenter or as audience. Before each test, setUp resets RtcStandIn and starts
 * a session. Each test then calls open to launch the screen and wait for the input fragment, and
 * taps views by id or dialog buttons by id or text. Outcomes are read from RtcService's main
 * signalling channel and local user status, ScreenRoomService, RtcStandIn fields, recorded
 * statistics events, toasts, started intents, and the thread and message data on
 * TestSupport.server.
 */
package com.zalterix.chat.video.overlay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.zalterix.TestSupport;
import com.zalterix.amino.R;
import com.zalterix.app.FragmentWrapperActivity;
import com.zalterix.chat.ChatListFragment;
import com.zalterix.chat.p2a.AvatarPickerActivity;
import com.zalterix.chat.post.ThreadPostActivity;
import com.zalterix.chat.rtc.RtcService;
import com.zalterix.chat.screenroom.ScreenRoomService;
import com.zalterix.chat.screenroom.widgets.SRVideoController;
import com.zalterix.chat.video.RtcMainActivity;
import com.zalterix.chat.video.view.CheckableImageView;
import com.zalterix.config.ConfigService;
import com.zalterix.util.statistics.StatisticsEventBuilder;
import com.zalterix.util.statistics.StatisticsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.PushStandIn;
import stubs.RtcStandIn;

import static com.zalterix.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The channel screen's chat input and bottom bars (VideoOverlyChatInputFragment), as the overlay
 * adds it under its chat list; u1 is signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayChatInputTest {
    /**
     * Assigned by open; every view and fragment helper reads from it, so open must run first in
     * each test.
     */
    private RtcMainActivity screen;

    @Before
    public void setUp() throws Exception {
        // Static RtcStandIn state such as presenterLimit and micMuted would otherwise carry over
        // from an earlier test.
        RtcStandIn.reset();
        TestSupport.start("u1");
    }

    /** The channel screen as its creator (presenter) or in its audience, once the input shows. */
    private void open(String thread, int type, boolean creator) {
        // An audience launch also sets preview mode, because that flag is the negation of creator.
        Intent intent = new Intent(TestSupport.app(), RtcMainActivity.class).putExtra("id", thread)
                .putExtra(RtcMainActivity.KEY_CHANNEL_TYPE, type).putExtra("creator", creator)
                .putExtra(RtcMainActivity.KEY_PREVIEW_MODE, !creator);
        screen = Robolectric.buildActivity(RtcMainActivity.class, intent).setup().get();
        // Waits until the main signalling channel has a nonzero joinRole, the thread is loaded and
        // the input fragment has a view; the conditions are ordered so each earlier one guards a
        // null the later one would hit.
        waitFor(() -> rtc().getMainSigChannel() != null && rtc().getMainSigChannel().joinRole != 0
                && screen.getThread() != null && input() != null && input().getView() != null);
        // Drains tasks still queued on the main looper so the first assertions see settled views.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Follows the path videoOverlay, then its chat list, then the chatInput child, returning null
     * at any missing step; the cast expects the tagged fragment to be a
     * VideoOverlyChatInputFragment.
     */
    private VideoOverlyChatInputFragment input() {
        VideoOverLayTabFragment overlay = (VideoOverLayTabFragment) screen.getSupportFragmentManager().findFragmentByTag("videoOverlay");
        ChatListFragment list = overlay == null ? null : overlay.getChatListFragment();
        return list == null ? null : (VideoOverlyChatInputFragment) list.getChildFragmentManager().findFragmentByTag("chatInput");
    }

    private static RtcService rtc() {
        return TestSupport.app().getService("rtc");
    }

    private <T extends View> T view(int id) {
        return screen.findViewById(id);
    }

    /**
     * Clicks, then drains the main looper so posted UI updates and dialogs exist before the next
     * check.
     */
    private void tap(int id) {
        view(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * ShadowDialog tracks the most recently shown dialog, so a call made right after a tap sees
     * the dialog that tap opened.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the view of the latest dialog with this id, or with this text. */
    private static void tapInDialog(int id, String text) {
        // An id of 0 switches to a text search over the dialog's whole decor view.
        View v = id != 0 ? dialog().findViewById(id) : find(dialog().getWindow().getDecorView(), text);
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search that returns the first TextView, buttons included, whose text equals the
     * given string exactly, or null when none matches.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * A joinRole of 1 on the main signalling channel is what these tests count as presenting.
     */
    private static boolean presenter() {
        return rtc().getMainSigChannel().joinRole == 1;
    }

    /**
     * Keeps, in recording order, only the statistics events named Mute Myself VV Chat.
     */
    private static List<StatisticsEventBuilder> muteStats() {
        List<StatisticsEventBuilder> list = new ArrayList<>();
        for (StatisticsEventBuilder e : ((StatisticsService) TestSupport.app().getService("statistics")).events) {
            if (e.name.equals("Mute Myself VV Chat")) list.add(e);
        }
        return list;
    }

    private static JsonNode thread(String id) throws Exception {
        return TestSupport.server.thread(id);
    }

    @Test
    public void voicePresenterMutesAndTurnsOnTheSpeaker_statOnlyWhenMuted() {
        // Type 1 as creator: the audio bar shows, while the presenter bar and the join button stay
        // hidden.
        open("t1", 1, true);
        assertTrue(view(R.id.audio_mute).isShown());
        assertFalse(view(R.id.bottom_presenter_container).isShown());
        assertFalse(view(R.id.audience_join).isShown());

        // Muting sets the local user status, RtcStandIn.micMuted and the checked state, and logs
        // one event with Target Mute Mic; unmuting logs nothing, so the count stays at 1.
        tap(R.id.audio_mute);
        assertTrue(rtc().getMainChannelLocalUserWrapper().userStatus.isVoiceMuted());
        assertTrue(RtcStandIn.micMuted);
        assertTrue(((CheckableImageView) view(R.id.audio_mute)).isChecked());
        assertEquals(1, muteStats().size());
        assertEquals("Mute Mic", muteStats().get(0).params.get("Target"));
        tap(R.id.audio_mute);
        assertFalse(rtc().getMainChannelLocalUserWrapper().userStatus.isVoiceMuted());
        assertEquals(1, muteStats().size());

        tap(R.id.audio_speaker);
        assertTrue(((CheckableImageView) view(R.id.audio_speaker)).isChecked());
    }

    @Test
    public void videoPresenterHasPropsBeautyAndMore() {
        open("t1", 4, true);
        assertTrue(view(R.id.video_props).isShown());
        assertTrue(view(R.id.video_beauty).isShown());
        assertFalse(view(R.id.bottom_audio_container).isShown());
        // The camera control sits in the controller container, which only appears after more
        // options is tapped.
        tap(R.id.video_more_options);
        assertTrue(view(R.id.bottom_controller_container).isShown());
        tap(R.id.camera_container);
        assertTrue(rtc().getMainChannelLocalUserWrapper().userStatus.isVideoMuted());
        assertTrue(((CheckableImageView) view(R.id.camera_indicator)).isChecked());
        assertEquals("Mute Video", muteStats().get(0).params.get("Target"));

        // Props shows the chatPicker drawer in the chat list's child fragment manager and hides
        // the input.
        tap(R.id.video_props);
        ChatListFragment list = (ChatListFragment) input().getParentFragment();
        assertFalse(list.getChildFragmentManager().findFragmentByTag("chatPicker").isHidden());
        assertTrue(input().isHidden());
    }

    @Test
    public void typingInTheOverlaySendsAMessage() {
        open("t1", 4, true);
        // Waits for the chat list to report a latest message time before replying, so the loaded
        // history is in place first.
        waitFor(() -> input().getChatListFragment().getLatestMessageTime() != null);
        tap(R.id.video_reply);
        assertTrue(view(R.id.input_container).isShown());
        ((EditText) view(R.id.chat_edit)).setText("hello channel");
        tap(R.id.chat_send);
        // Once the new message is stored the thread holds 4 messages, and the last one, at index
        // 3, carries the typed text.
        waitFor(() -> TestSupport.server.messages("t1").size() == 4);
        assertEquals("hello channel", TestSupport.server.messages("t1").get(3).get("content").asText());
    }

    @Test
    public void audienceIsOfferedToPresent_strangerNoteAndMembershipFirst() throws Exception {
        // u2 presents in t2, so u1 opens as audience; the first join tap is on the offer dialog,
        // which leads to the stranger note, and that note's own join completes the request.
        TestSupport.present("u2", "t2", 4);
        open("t2", 4, false);
        assertTrue(view(R.id.audience_join).isShown());
        assertFalse(view(R.id.bottom_presenter_container).isShown());

        tapInDialog(R.id.join, null);
        assertNotNull(dialog().findViewById(R.id.stranger_note_content));
        tapInDialog(R.id.join, null);
        waitFor(() -> presenter() && view(R.id.bottom_presenter_container).isShown());
        // After becoming presenter, the thread's membersUid must include u1.
        assertTrue(thread("t2").get("membersUid").toString().contains("u1"));
        assertFalse(view(R.id.audience_join).isShown());
    }

    @Test
    public void joinRefusedAtThePresenterLimit_disabledAtSeven() {
        TestSupport.present("u2", "t1", 4);
        open("t1", 4, false);
        // Taking the visitor option keeps u1 in the audience so the bar's own join button can be
        // tested.
        tapInDialog(R.id.as_visitor, null);
        // With a limit of 1 and u2 already presenting, a join only shows the voice limit toast and
        // leaves the button enabled.
        RtcStandIn.presenterLimit = 1;
        tap(R.id.audience_join);
        waitFor(() -> screen.getString(R.string.channel_presenter_limit_note_voice).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(view(R.id.audience_join).isEnabled());

        // At a limit of 7, u2 plus six added users with role 1 make seven presenters; with u1 the
        // user list holds 8, and the join button turns disabled.
        RtcStandIn.presenterLimit = 7;
        for (int i = 0; i < 6; i++) RtcStandIn.addParticipant("t1", "p" + i, "P" + i, 1);
        waitFor(() -> rtc().getMainSigChannel().userList.size() == 8);
        assertFalse(view(R.id.audience_join).isEnabled());
    }

    @Test
    public void joinDisabledAfterAFailedMembershipCall() {
        TestSupport.present("u2", "t2", 4);
        open("t2", 4, false);
        tapInDialog(R.id.as_visitor, null);
        assertTrue(view(R.id.audience_join).isEnabled());
        // With the server stopped the membership call fails; the join button then turns disabled
        // and u1 does not present.
        TestSupport.server.stop();
        tap(R.id.audience_join);
        tapInDialog(R.id.join, null);
        waitFor(() -> !view(R.id.audience_join).isEnabled());
        assertFalse(presenter());
    }

    @Test
    public void avatarChannelAsksForAnAvatarFirst() {
        TestSupport.present("u2", "t1", 3);
        open("t1", 3, false);
        // the channel's picker puts the default avatar on once the prop sets come, and keeps it not as a choice
        waitFor(() -> RtcStandIn.character != null);
        // Joining starts AvatarPickerActivity for a result with pick_avatar_only set, and u1 stays
        // in the audience until that result returns.
        tapInDialog(R.id.join, null);
        ShadowActivity shadow = shadowOf(screen);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(AvatarPickerActivity.class.getName(), pick.getComponent().getClassName());
        assertTrue(pick.getBooleanExtra("pick_avatar_only", false));
        assertFalse(presenter());

        // Stores a-robot as the last chosen avatar, then returns RESULT_OK with no data, after
        // which u1 becomes presenter.
        new PropInfoPreferenceHelper(TestSupport.app(), 0, PropInfoManager.DATA_TYPE_MASK).saveLastAvatarSelected("a-robot", true);
        shadow.receiveResult(pick, Activity.RESULT_OK, null);
        waitFor(OverlayChatInputTest::presenter);
    }

    @Test
    public void organizerInviteOpensItsDialogAndJoins() {
        TestSupport.present("u2", "t1", 4);
        open("t1", 4, false);
        tapInDialog(R.id.as_visitor, null);
        // A pushed organizer invite from u2 opens a dialog with ignore and join buttons, and join
        // makes u1 a presenter.
        PushStandIn.deliverOrganizerInvite("t1", "u2");
        ShadowLooper.idleMainLooper();
        assertNotNull(dialog().findViewById(R.id.ignore));
        tapInDialog(R.id.join, null);
        waitFor(OverlayChatInputTest::presenter);
    }

    @Test
    public void screeningRoomHostMicWithEchoHint_permissionAndBulletin() throws Exception {
        // Type 5 as creator shows the screening-room bar.
        open("t1", 5, true);
        ScreenRoomService room = TestSupport.app().getService("screenRoom");
        assertTrue(view(R.id.bottom_sr_container).isShown());
        // Muting the mic also checks the voice toggle; tapping the mic again shows the echo hint
        // instead of unmuting.
        tap(R.id.sr_mic);
        assertTrue(room.getLocalMicMuted());
        assertTrue(((CheckableImageView) view(R.id.sr_mic)).isChecked());
        assertTrue(((CheckableImageView) view(R.id.sr_toggle_voice)).isChecked());
        tap(R.id.sr_mic);
        assertEquals(screen.getString(R.string.echo_hint), ((TextView) dialog().findViewById(R.id.alert_message)).getText().toString());
        assertTrue(room.getLocalMicMuted());
        // The voice toggle is reached through sr_controller; switching it unmutes the room and
        // unchecks the mic, and after the last toggle and mic taps both RtcStandIn and the host
        // mute flag are unmuted.
        tap(R.id.sr_controller);
        tap(R.id.sr_toggle_voice);
        assertFalse(room.getLocalMicMuted());
        assertFalse(((CheckableImageView) view(R.id.sr_mic)).isChecked());
        tap(R.id.sr_toggle_voice);
        tap(R.id.sr_mic);
        assertFalse(RtcStandIn.micMuted);
        assertFalse(room.isSrHostMuted());

        tap(R.id.sr_host_controls);
        tap(R.id.sr_permission);
        // The permission page runs as its own FragmentWrapperActivity built from the started
        // intent; choosing action 2 must reach the room service, the thread's
        // screeningRoomPermission extension and the button label.
        Intent permission = shadowOf(screen).getNextStartedActivity();
        Activity page = Robolectric.buildActivity(FragmentWrapperActivity.class, permission).setup().get();
        page.findViewById(R.id.permission_action_2).performClick();
        waitFor(() -> room.getPermissionAction() == 2);
        assertEquals(2, thread("t1").at("/extensions/screeningRoomPermission/action").asInt());
        assertEquals(screen.getString(R.string.sr_permission_action_2), ((TextView) view(R.id.sr_permission)).getText().toString());

        tap(R.id.sr_host_controls);
        tap(R.id.sr_post_bulletin);
        // The bulletin goes through ThreadPostActivity, and the test waits for that page to finish
        // before reading the thread's bulletin content on the server.
        Intent post = shadowOf(screen).getNextStartedActivity();
        assertEquals(ThreadPostActivity.class.getName(), post.getComponent().getClassName());
        ThreadPostActivity postPage = Robolectric.buildActivity(ThreadPostActivity.class, post).setup().get();
        ((EditText) postPage.findViewById(R.id.post_content)).setText("Movie night at 8");
        postPage.findViewById(R.id.post_submit).performClick();
        waitFor(postPage::isFinishing);
        assertEquals("Movie night at 8", thread("t1").at("/bulletin/content").asText());
    }

    @Test
    public void screeningRoomControllerFollowsPlayback() {
        open("t1", 5, true);
        ((EditText) view(R.id.playlist_url)).setText("http://videos.example/feature.mkv");
        ((EditText) view(R.id.playlist_minutes)).setText("2");
        // Adds a 2-minute playlist entry and starts it by clicking row 0; the player then shows
        // the buffering text.
        tap(R.id.playlist_add);
        ((ListView) view(R.id.playlist)).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        View note = find(view(R.id.video_player_view), screen.getString(R.string.rtc_buffering));
        assertTrue(note != null && note.isShown());
        // After 30 seconds of main-looper time, the play button reads pause and the seek bar sits
        // at 250, give or take 10; tapping that button stops playback in the room service.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        SRVideoController controller = view(R.id.video_controller);
        assertEquals(screen.getString(R.string.rtc_pause), ((TextView) controller.getChildAt(1)).getText().toString());
        assertEquals(250, ((SeekBar) controller.getChildAt(2)).getProgress(), 10);
        controller.getChildAt(1).performClick();
        assertFalse(((ScreenRoomService) TestSupport.app().getService("screenRoom")).isPlaying());
    }

    @Test
    public void screeningRoomMenuShowsPropsOnceTheCommunitySettingArrives() {
        ((SharedPreferences) TestSupport.app().getService("prefs")).edit().putInt(ConfigService.KEY_COMMUNITY_ID, 5).commit();
        open("t1", 5, true);
        // The first launch runs with community 5 set, and clearing the cached community settings
        // afterwards means the relaunched screen lacks them at first.
        TestSupport.app().getSharedPreferences("community_config", 0).edit().clear().commit();
        synchronized (TestSupport.server) { // the setting arrives after the menu is set up
            // Relaunches while holding TestSupport.server's lock; inside the lock the props entry
            // is still GONE, and after release it must become VISIBLE.
            screen = Robolectric.buildActivity(RtcMainActivity.class, screen.getIntent().putExtra(RtcMainActivity.KEY_IS_RELAUNCH, true)).setup().get();
            assertEquals(View.GONE, view(R.id.sr_props).getVisibility());
        }
        waitFor(() -> view(R.id.sr_props).getVisibility() == View.VISIBLE);
    }

    @Test
    public void screeningRoomJoinKeepsVideoOffUnderPermission2() throws Exception {
        // Sets permission action 2 on t1's server record before u2 presents and u1 joins; once u1
        // presents, both RtcStandIn.cameraMuted and the local video status must be muted.
        TestSupport.server.thread("t1").putObject("extensions").putObject("screeningRoomPermission").put("action", 2);
        TestSupport.present("u2", "t1", 5);
        open("t1", 5, false);
        tapInDialog(R.id.join, null);
        waitFor(OverlayChatInputTest::presenter);
        assertTrue(RtcStandIn.cameraMuted);
        assertTrue(rtc().getMainChannelLocalUserWrapper().userStatus.isVideoMuted());
    }

    @Test
    public void screeningRoomReportFlagsTheHostsVideo() throws Exception {
        TestSupport.present("u2", "t1", 5);
        open("t1", 5, false);
        tapInDialog(R.id.as_visitor, null);
        // The report option is matched by its flag_video text, then a message is typed and
        // submitted.
        tap(R.id.sr_report);
        tapInDialog(0, screen.getString(R.string.flag_video));
        ((EditText) dialog().findViewById(R.id.flag_message)).setText("bad video");
        tapInDialog(R.id.flag_submit, null);
        // The server must store one flag with u2 as targetUid, the typed message, and u1 as uid.
        waitFor(() -> TestSupport.server.state.has("flags"));
        JsonNode flag = TestSupport.server.state.get("flags").get(0);
        assertEquals("u2", flag.get("targetUid").asText());
        assertEquals("bad video", flag.get("message").asText());
        assertEquals("u1", flag.get("uid").asText());
    }
}
