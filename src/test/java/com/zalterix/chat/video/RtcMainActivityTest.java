/*
 * Drives RtcMainActivity under Robolectric, building it from an Intent with a thread id, a channel
 * type and boolean flags, then checks what it shows and what RtcService, RtcStandIn,
 * CallScreenService and the API server record. Each test starts from a reset RtcStandIn and an app
 * signed in as u1, holding its rtc service. The helpers build the intent, open the screen, and
 * join, which also waits until the channel is up. Events are fed in through RtcStandIn
 * (participants, network quality, forced quit), and the tests wait for their effects on views,
 * dialogs, toasts and server messages. Delayed UI work is run by advancing the main Looper with
 * idle.
 */
package com.zalterix.chat.video;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.zalterix.TestSupport;
import com.zalterix.account.AccountService;
import com.zalterix.amino.R;
import com.zalterix.app.FragmentWrapperActivity;
import com.zalterix.chat.ChatFragment;
import com.zalterix.chat.VVChatUserDialog;
import com.zalterix.chat.call.CallScreenService;
import com.zalterix.chat.rtc.RtcService;
import com.zalterix.chat.screenroom.ScreenRoomService;
import com.zalterix.chat.screenroom.playlist.PlaylistFragment;
import com.zalterix.chat.video.overlay.ChannelInviteMemberListFragment;
import com.zalterix.chat.video.overlay.ParticipantsListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.ApiServer;
import stubs.RtcStandIn;

import static com.zalterix.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The channel screen as the app starts it: RtcMainActivity with the intent's extras, over the RTC
 * stand-in and the API server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class RtcMainActivityTest {
    /**
     * Reassigned when a test starts the app as another user, so later checks read that user's
     * service.
     */
    private RtcService rtc;
    /**
     * Replaced by each open, so it always refers to the most recently built activity.
     */
    private RtcMainActivity screen;

    @Before
    public void setUp() throws Exception {
        // RtcStandIn keeps its values in static fields across tests, so it is reset first.
        RtcStandIn.reset();
        rtc = TestSupport.start("u1").getService("rtc");
    }

    /**
     * Each flag becomes a boolean extra set to true; for example intent("t1", 4, "creator")
     * carries id t1, channel type 4 and creator=true.
     */
    private static Intent intent(String thread, int type, String... flags) {
        Intent intent = new Intent(TestSupport.app(), RtcMainActivity.class).putExtra("id", thread)
                .putExtra(RtcMainActivity.KEY_CHANNEL_TYPE, type);
        for (String flag : flags) intent.putExtra(flag, true);
        return intent;
    }

    private void open(String thread, int type, String... flags) {
        open(intent(thread, type, flags));
    }

    private void open(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible, so
        // layout checks can run right away.
        screen = Robolectric.buildActivity(RtcMainActivity.class, intent).setup().get();
    }

    private void join(String thread, int type, String... flags) {
        join(intent(thread, type, flags));
    }

    private void join(Intent intent) {
        open(intent);
        // A join is done only when all three hold: the screen has its thread, RtcService has a
        // main channel, and rtc_landing is no longer shown. Opening alone does not wait for any of
        // them.
        waitFor(() -> screen.getThread() != null && rtc.getMainSigChannel() != null && !shown(R.id.rtc_landing));
    }

    private boolean shown(int id) {
        // isShown is true only if the view and all its ancestors are visible and attached to a
        // window, so a visible child inside a hidden layout counts as not shown.
        return screen.findViewById(id).isShown();
    }

    private static Dialog dialog() {
        // Robolectric's most recently shown dialog, which can be one that was already closed;
        // tests compare against an earlier dialog to tell a new one apart.
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string. The loop
     * condition also checks for ViewGroup, so a leaf that does not match returns null.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static void idle(long millis) {
        // Advances the paused main Looper's clock by the given time, running the posted and
        // delayed tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static JsonNode lastMessage(String thread) {
        // The newest message in the server's list for the thread, taken at index size minus one.
        return TestSupport.server.messages(thread).get(TestSupport.server.messages(thread).size() - 1);
    }

    @Test
    public void joiningAsPresenterShowsTheTypesLayout() {
        // Parallel arrays: type 1 expects the audio layout, 3 and 4 the video layout, and 5 the
        // screen room layout.
        int[] types = {1, 3, 4, 5};
        int[] layouts = {R.id.rtc_audio_layout, R.id.rtc_video_layout, R.id.rtc_video_layout, R.id.rtc_screen_room_layout};
        for (int i = 0; i < types.length; i++) {
            join("t1", types[i], "creator");
            assertTrue(shown(layouts[i]));
            // Only type 1 may show the audio layout, so for the video types this also proves it is
            // hidden.
            assertEquals(types[i] == 1, shown(R.id.rtc_audio_layout));
            assertEquals(types[i], rtc.getMainSigChannel().channelType);
            assertEquals(1, rtc.getMainSigChannel().joinRole);
            assertFalse(RtcStandIn.micMuted);
            // Joining as creator leaves the microphone on for every type, and mutes the camera
            // only for type 1.
            assertEquals(types[i] == 1, RtcStandIn.cameraMuted);
            // The toggles run on a live channel just before leaving, and the wait below clears the
            // main channel so the next round's join does not see this one.
            rtc.toggleLocalVoice();
            rtc.toggleLocalVideo();
            screen.leaveChannel(null);
            waitFor(() -> rtc.getMainSigChannel() == null);
        }
    }

    @Test
    public void previewJoinsAsAudience() {
        // u2 presents in t1 with type 4 first, so the preview has people in the channel to join.
        TestSupport.present("u2", "t1", 4);
        join("t1", 4, RtcMainActivity.KEY_PREVIEW_MODE);
        assertEquals(2, rtc.getMainSigChannel().joinRole);
        assertTrue(shown(R.id.rtc_video_layout));
    }

    @Test
    public void withoutAccountSignsInThenJoins() throws Exception {
        // Clearing the account preferences removes the signed-in account, as the next assert
        // confirms; the screen must sign in as u1 before it joins.
        TestSupport.app().getSharedPreferences("account", Context.MODE_PRIVATE).edit().clear().commit();
        assertFalse(((AccountService) TestSupport.app().getService("account")).hasAccount());
        join("t1", 1, "creator");
        assertEquals("u1", ((AccountService) TestSupport.app().getService("account")).getUserId());
        assertEquals(1, rtc.getMainSigChannel().joinRole);
    }

    @Test
    public void anotherOngoingChannelIsLeftOnSwitch() {
        // u1 already holds an audio channel in t2 when the video screen for t1 opens, so the
        // screen asks with the voice switch note before changing.
        rtc.joinAudioAsPresenter(0, "t2");
        waitFor(() -> rtc.getMainSigChannel() != null);
        open("t1", 4, "creator");
        Dialog d = dialog();
        assertEquals(screen.getString(R.string.switch_channel_note_voice), text(d, R.id.message));
        // The main channel moves to t1 with type 4 only after yes, and the dialog closes.
        d.findViewById(R.id.yes).performClick();
        waitFor(() -> rtc.getMainSigChannel() != null && "t1".equals(rtc.getMainSigChannel().threadId));
        assertEquals(4, rtc.getMainSigChannel().channelType);
        assertFalse(d.isShowing());
    }

    @Test
    public void deadChannelShowsTheEndedDialog() {
        rtc.joinVideoAsPresenter(0, "t1");
        waitFor(() -> rtc.getMainSigChannel() != null);
        // Emptying the user list of the open channel makes t1 look ended when the screen opens on
        // it.
        rtc.getMainSigChannel().userList.clear();
        open("t1", 4);
        Dialog d = dialog();
        assertEquals(screen.getString(R.string.video_channel_ended), text(d, R.id.end_hint));
        // The screen drops the main channel once it finds the channel ended.
        assertNull(rtc.getMainSigChannel());
        d.findViewById(R.id.leave).performClick();
        assertTrue(screen.isFinishing());

        // Preview mode must show the ended dialog too; waiting for a dialog other than d keeps the
        // check from passing on the old one.
        open("t1", 4, RtcMainActivity.KEY_PREVIEW_MODE);
        waitFor(() -> dialog() != d && dialog().findViewById(R.id.end_hint) != null);
        assertNull(rtc.getMainSigChannel());
    }

    @Test
    public void closeAsPresenterAsksThenLeaves() {
        join("t1", 4, "creator");
        // Closing a video channel as presenter first asks, using the video leave note, and only
        // yes leaves and finishes.
        screen.findViewById(R.id.close).performClick();
        Dialog d = dialog();
        assertEquals(screen.getString(R.string.leave_channel_note_video), text(d, R.id.content));
        d.findViewById(R.id.yes).performClick();
        assertNull(rtc.getMainSigChannel());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backThenMinimizeShowsTheFloatingWindowAndNotification() {
        // Overlay drawing is granted so the minimize path can use a floating window.
        ShadowSettings.setCanDrawOverlays(true);
        join("t1", 1, "creator");
        screen.onBackPressed();
        // The minimize choice is found by its text in the dialog's view tree.
        find(dialog().getWindow().getDecorView(), screen.getString(R.string.minimize_the_view)).performClick();
        assertTrue(screen.isFinishing());
        // The looper is advanced 300 ms before the checks, so posted floating-window work runs
        // before showing mode 1 and the single notification are read.
        idle(300);
        assertEquals(1, rtc.channelShowingMode);
        NotificationManager nm = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        // Minimizing keeps the channel running even though the activity finishes.
        assertNotNull(rtc.getMainSigChannel());
    }

    @Test
    public void privateCallWithoutAnswerOffersRetryAndCancelSendsTheCancelMessage() throws Exception {
        CallScreenService call = TestSupport.app().getService("callScreen");
        // The thread extra carries, as a string, the server's thread between t0 and u1 for this
        // private call.
        join(intent("t0", 1, "creator").putExtra("thread", TestSupport.server.threadFor("t0", "u1").toString()));
        // The test waits for status 1, then sets status 8; after that it expects the last t0
        // message on the server to have type 52 and the main channel to be gone.
        waitFor(() -> call.getCurStatus() == 1);
        call.updateStatus(8);
        waitFor(() -> lastMessage("t0").get("type").asInt() == 52);
        assertNull(rtc.getMainSigChannel());
        // Retry rejoins: status goes back to 1, a main channel exists again, and the cancel button
        // shows.
        dialog().findViewById(R.id.retry).performClick();
        waitFor(() -> call.getCurStatus() == 1 && rtc.getMainSigChannel() != null);
        assertTrue(shown(R.id.cancel_private_call));
        screen.findViewById(R.id.cancel_private_call).performClick();
        // Cancel sends a message of type 53 and leaves status at 3, and the screen finishes only
        // after 1.5 seconds of looper time.
        waitFor(() -> lastMessage("t0").get("type").asInt() == 53);
        assertEquals(3, call.getCurStatus());
        idle(1500);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void privateCallAfterAnAnsweredOneShowsCallingAgain() throws Exception {
        Intent intent = intent("t0", 1, "creator").putExtra("thread", TestSupport.server.threadFor("t0", "u1").toString());
        join(intent);
        // Adding u2 as a presenter fills the private channel, which RtcService reports through
        // isPrivateMainChannelFullBefore.
        RtcStandIn.addParticipant("t0", "u2", "Bob", 1);
        waitFor(rtc::isPrivateMainChannelFullBefore);
        screen.leaveChannel(null);
        RtcStandIn.removeParticipant("t0", "u2");
        // Joining again with the same intent after u2 has left must show the calling layout and
        // the cancel button again.
        join(intent);
        assertTrue(shown(R.id.call_layout));
        assertTrue(shown(R.id.cancel_private_call));
    }

    @Test
    public void forceQuitShowsTheLimitOrTheEndedDialog() {
        join("t1", 1, "creator");
        // forceQuit with 99 on the audio channel brings up the call-limit dialog; with 0 on a
        // video channel it brings up the ended dialog.
        RtcStandIn.forceQuit("t1", 99);
        waitFor(() -> dialog() != null && dialog().findViewById(R.id.call_limit) != null);
        assertEquals(screen.getString(R.string.private_call_limit), text(dialog(), R.id.call_limit));
        // The new join replaces screen while the first dialog may still exist, and dialog() then
        // reads the newest one.
        join("t1", 4, "creator");
        RtcStandIn.forceQuit("t1", 0);
        waitFor(() -> dialog().findViewById(R.id.end_hint) != null);
        assertEquals(screen.getString(R.string.video_channel_ended), text(dialog(), R.id.end_hint));
    }

    @Test
    public void badNetworkToastsAndBrokenShowsTheBanner() {
        join("t1", 4, "creator");
        // Quality 1 only toasts the bad-network note and keeps the banner hidden. Quality 2 shows
        // the banner with the broken text, and its close button hides it again.
        RtcStandIn.setNetworkQuality("t1", 1);
        waitFor(() -> screen.getString(R.string.rtc_network_bad).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(shown(R.id.network_container));
        RtcStandIn.setNetworkQuality("t1", 2);
        waitFor(() -> shown(R.id.network_container));
        assertEquals(screen.getString(R.string.rtc_network_broken), ((TextView) screen.findViewById(R.id.network_status)).getText().toString());
        screen.findViewById(R.id.network_close).performClick();
        assertFalse(shown(R.id.network_container));
    }

    @Test
    public void anotherParticipantJoiningShowsInTheLayout() {
        join("t1", 1, "creator");
        ViewGroup cells = screen.findViewById(R.id.participant_layout);
        // Joined alone, the local user fills the single cell.
        assertEquals(1, cells.getChildCount());
        RtcStandIn.addParticipant("t1", "u2", "Bob", 1);
        waitFor(() -> cells.getChildCount() == 2);
        assertEquals("Bob", ((TextView) cells.getChildAt(1)).getText().toString());
        // u3 joins with role 2 and gets no cell, so removing u2 brings the count back to one.
        RtcStandIn.addParticipant("t1", "u3", "Carol", 2);
        RtcStandIn.removeParticipant("t1", "u2");
        waitFor(() -> cells.getChildCount() == 1);
    }

    @Test
    public void debugButtonsAddAndRemoveTheLastCell() {
        join("t1", 4, "creator");
        // The counts are checked without waiting, so both buttons change the wrapper list
        // synchronously, and remove keeps the local user.
        screen.findViewById(R.id.add).performClick();
        assertEquals(2, rtc.getMainChannelUserWrapperList().size());
        screen.findViewById(R.id.remove).performClick();
        assertEquals(1, rtc.getMainChannelUserWrapperList().size());
        assertNotNull(rtc.getMainChannelLocalUserWrapper());
    }

    @Test
    public void inviteOpensTheMemberListForTheOwnerElseCopiesTheLink() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // Signed in as u2, who joins t2 as creator, invite starts the member list screen for a
        // result.
        rtc = TestSupport.start("u2").getService("rtc");
        join("t2", 1, "creator");
        screen.findViewById(R.id.invite).performClick();
        // Pausing must not finish the screen while the member list runs on top of it.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        assertFalse(screen.isFinishing());
        Intent list = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ChannelInviteMemberListFragment.class.getName(), list.getStringExtra(FragmentWrapperActivity.KEY_FRAGMENT));
        FragmentWrapperActivity members = Robolectric.buildActivity(FragmentWrapperActivity.class, list).setup().get();
        ListView items = members.findViewById(R.id.user_list);
        // One member, u3, is listed; checking it and pressing the action records an invitation to
        // u3 for channel type 1 and closes the list.
        waitFor(() -> items.getCount() == 1);
        items.setItemChecked(0, true);
        members.findViewById(R.id.list_action).performClick();
        waitFor(members::isFinishing);
        JsonNode invitation = TestSupport.server.state.get("invitations").get(0);
        assertEquals("u3", invitation.get("invitee").asText());
        assertEquals(1, invitation.get("channelType").asInt());

        // Restarted as u3, with u2 presenting in t2, the same invite button copies the thread link
        // to the clipboard instead.
        rtc = TestSupport.start("u3").getService("rtc");
        TestSupport.present("u2", "t2", 1);
        join("t2", 1, RtcMainActivity.KEY_FORCE_FLOATING_WINDOW);
        // With floating windows forced and allowed, pausing still must not finish the screen.
        screen.setAllowFloatingWindow(true);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.invite).performClick();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ndc://chat-thread/t2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void tappingAParticipantOpensTheProfileToChatOrRemove() {
        join("t1", 1, "creator");
        RtcStandIn.addParticipant("t1", "u2", "Bob", 1);
        ViewGroup cells = screen.findViewById(R.id.participant_layout);
        waitFor(() -> cells.getChildCount() == 2);
        cells.getChildAt(1).performClick();
        // A tap on a participant cell opens the user dialog for that user, here Bob.
        assertTrue(dialog() instanceof VVChatUserDialog);
        assertEquals("Bob", text(dialog(), R.id.nickname));
        dialog().findViewById(R.id.start_chat).performClick();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatFragment.class.getName(), chat.getStringExtra(FragmentWrapperActivity.KEY_FRAGMENT));
        // Start chat opens ChatFragment on thread t0, the id the test expects for the chat with
        // u2.
        assertEquals("t0", chat.getStringExtra("id"));

        cells.getChildAt(1).performClick();
        // Kick asks again; confirming with the rtc_kick button removes u2 from t1's membersUid on
        // the server, after which the cell goes.
        dialog().findViewById(R.id.kick).performClick();
        find(dialog().getWindow().getDecorView(), screen.getString(R.string.rtc_kick)).performClick();
        waitFor(() -> !ApiServer.contains((ArrayNode) TestSupport.server.thread("t1").get("membersUid"), "u2"));
        waitFor(() -> cells.getChildCount() == 1);
    }

    @Test
    public void screeningRoomHostAddsAndPlaysAVideo() {
        join("t1", 5, "creator");
        // Type 5 joined as creator shows the video controller.
        assertTrue(shown(R.id.video_controller));
        // The playlist fragment is present while the host picks a video; once playback starts, the
        // tag lookup returns null.
        PlaylistFragment playlist = (PlaylistFragment) screen.getSupportFragmentManager().findFragmentByTag("playlist");
        ((EditText) screen.findViewById(R.id.playlist_url)).setText("http://videos.example/trailer.mp4");
        ((EditText) screen.findViewById(R.id.playlist_minutes)).setText("2");
        screen.findViewById(R.id.playlist_add).performClick();
        ListView items = screen.findViewById(R.id.playlist);
        // The added entry is listed by the last segment of its address.
        assertEquals("trailer.mp4", items.getAdapter().getItem(0));
        assertFalse(shown(R.id.viewer_overlay_layout));
        // Tapping the entry starts playback and shows the host loading overlay; after 600 ms of
        // looper time the overlay is hidden and the playlist fragment removed.
        items.performItemClick(null, 0, 0);
        ScreenRoomService room = TestSupport.app().getService("screenRoom");
        assertTrue(room.isPlaying());
        assertEquals(screen.getString(R.string.rtc_host_loading), ((TextView) screen.findViewById(R.id.viewer_overlay_layout)).getText().toString());
        idle(600);
        assertFalse(shown(R.id.viewer_overlay_layout));
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("playlist"));

        // The audience area opens the participant list, whose first row joins name, role and host
        // mark with middle dots.
        screen.findViewById(R.id.audience_layout).performClick();
        Intent list = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ParticipantsListFragment.class.getName(), list.getStringExtra(FragmentWrapperActivity.KEY_FRAGMENT));
        ListView people = Robolectric.buildActivity(FragmentWrapperActivity.class, list).setup().get().findViewById(R.id.user_list);
        assertEquals("Alice · Speaker · Host", people.getAdapter().getItem(0));
    }
}
