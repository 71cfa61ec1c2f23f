package com.zalterix.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.zalterix.TestSupport;
import com.zalterix.amino.R;
import com.zalterix.app.FragmentWrapperActivity;
import com.zalterix.livelayer.LiveLayerService;
import com.zalterix.util.statistics.StatisticsEventBuilder;
import com.zalterix.util.statistics.StatisticsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubs.ApiServer;
import stubs.LiveLayerStandIn;

import static com.zalterix.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat thread screen as the app builds it: FragmentWrapperActivity showing ChatFragment.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {
    /**
     * Set by open or openOutside; every helper that reads views uses the screen built last.
     */
    private ActivityController<FragmentWrapperActivity> screen;

    @Before
    public void setUp() throws Exception {
        LiveLayerStandIn.reset();
        TestSupport.start("u1");
    }

    private void open(String thread) {
        open(new Intent().putExtra("id", thread));
    }

    private void open(Intent extras) {
        Intent intent = FragmentWrapperActivity.intent(ChatFragment.class).putExtras(extras);
        screen = Robolectric.buildActivity(FragmentWrapperActivity.class, intent).setup();
        ChatFragment chat = (ChatFragment) screen.get().getSupportFragmentManager().findFragmentByTag("fragment");
        ChatListFragment list = (ChatListFragment) chat.getChildFragmentManager().findFragmentByTag("chatList");
        // Both must be set, because the thread and its message page arrive as separate answers
        // through the main looper.
        waitFor(() -> chat.getThread() != null && list.getLatestMessageTime() != null);
    }

    private <T extends View> T view(int id) {
        return screen.get().findViewById(id);
    }

    private void send(String text) {
        ((EditText) view(R.id.chat_edit)).setText(text);
        // The click reads the text set on the line before, in the same main-thread step.
        view(R.id.chat_send).performClick();
    }

    private static ArrayNode messages(String thread) {
        return TestSupport.server.messages(thread);
    }

    private static JsonNode last(String thread) {
        // The last element of the server's array is the newest message it stored.
        return messages(thread).get(messages(thread).size() - 1);
    }

    private static void idle(long ms) {
        // Runs every main-looper task due within ms of fake time, so timers fire without real
        // waiting.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * The server holds n messages of the thread and its answer has reached the list, so no answer
     * of this test comes in while the next one starts.
     */
    private void waitForSent(String thread, int n) {
        waitFor(() -> messages(thread).size() == n && ((RecyclerView) view(R.id.chat_list)).getAdapter().getItemCount() == n);
    }

    private String lastRow() {
        RecyclerView list = view(R.id.chat_list);
        // A short idle lets the RecyclerView lay out the newest row before its last child is read.
        idle(20);
        // Rows are TextViews reading "nickname: content", as the "Alice: hello" check below shows.
        return ((TextView) list.getChildAt(list.getChildCount() - 1)).getText().toString();
    }

    @Test
    public void textReachesServerAndList_blankTextOnlyToasts() {
        open("t1");
        // Stored trimmed, as the content check shows; t1 goes from three messages to four.
        send("  hello  ");
        waitForSent("t1", 4);
        assertEquals("hello", last("t1").get("content").asText());
        assertEquals("u1", last("t1").at("/author/uid").asText());
        // The row shows the author u1 by nickname, Alice.
        waitFor(() -> lastRow().equals("Alice: hello"));
        // The input is emptied after a successful send.
        assertEquals("", ((EditText) view(R.id.chat_edit)).getText().toString());

        // Whitespace only: the toast appears, and after 500 ms the server still holds four
        // messages.
        send("   ");
        assertEquals(screen.get().getString(R.string.chat_input_not_empty), ShadowToast.getTextOfLatestToast());
        idle(500);
        assertEquals(4, messages("t1").size());
    }

    @Test
    public void firstMessageOfAnEmptyThreadIsSent() {
        // Emptying t0 on the server first makes this send the thread's first message.
        messages("t0").removeAll();
        open("t0");
        send("first");
        waitForSent("t0", 1);
        assertEquals("first", last("t0").get("content").asText());
    }

    @Test
    public void tooManySendsBlockSendingForTenSeconds() {
        open("t1");
        // Five sends one second apart all pass, taking t1 from three messages to eight.
        for (int i = 0; i < 5; i++) {
            send("m" + i);
            idle(1000);
        }
        waitForSent("t1", 8);
        // The sixth send within the window is refused with the slow-down toast and disables the
        // button.
        send("one more");
        assertEquals(screen.get().getString(R.string.chat_slow_down), ShadowToast.getTextOfLatestToast());
        View sendButton = view(R.id.chat_send);
        assertFalse(sendButton.isEnabled());
        // At 9000 ms after the refusal the button is still disabled; the next 1000 ms reaches ten
        // seconds, when it is enabled again.
        idle(9000);
        assertFalse(sendButton.isEnabled());
        idle(1000);
        assertTrue(sendButton.isEnabled());
        // The refused send never reached the server.
        assertEquals(8, messages("t1").size());
    }

    private static String served(String path) throws Exception {
        // Fetches a path from the server replacement, so an upload's bytes can be compared with
        // what was picked.
        return ApiServer.read(new URL(TestSupport.server.url() + path).openStream());
    }

    @Test
    public void pickedImageIsUploadedAndSentWithTheServerAddress() throws Exception {
        open("t1");
        // The add button starts a content picker for a result, which the test answers itself.
        view(R.id.chat_add).performClick();
        ShadowActivity activity = shadowOf(screen.get());
        Intent pick = activity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        ContentValues image = new ContentValues();
        image.put(MediaStore.MediaColumns.DISPLAY_NAME, "trail.jpg");
        image.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // The MediaStore row gives the picked image a name and MIME type; its bytes come from the
        // stream registered next.
        Uri uri = screen.get().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        shadowOf(screen.get().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("jpeg bytes".getBytes()));
        activity.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        waitForSent("t1", 4);
        assertEquals(100, last("t1").get("mediaType").asInt());
        // The message points at a server path under /files/, which serves back the picked bytes.
        assertTrue(last("t1").get("mediaValue").asText().startsWith("/files/"));
        assertEquals("jpeg bytes", served(last("t1").get("mediaValue").asText()));
    }

    /**
     * The device's recorder: its file holds the note once it stops.
     */
    @Implements(MediaRecorder.class)
    public static class RecorderWritingItsFile extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            // super.stop runs first, then fixed bytes go to the recorder's output path, so the app
            // has a file to upload.
            super.stop();
            try {
                Files.write(Paths.get(getOutputPath()), "aac".getBytes());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private void hold(View button, long ms) {
        // Down at time 0 and up at ms, with ms of looper time between, so the hold is measured on
        // the fake clock.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(ms);
        button.dispatchTouchEvent(MotionEvent.obtain(0, ms, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    @Config(shadows = RecorderWritingItsFile.class)
    public void voiceNoteIsSentWithItsDurationInSeconds_tooShortIsNot() throws Exception {
        open("t1");
        view(R.id.voice).performClick();
        assertEquals(View.VISIBLE, view(R.id.audio_record_layout).getVisibility());
        // A 500 ms hold is rejected as too short, and the voice board says so.
        hold(view(R.id.record_button), 500);
        assertEquals(screen.get().getString(R.string.record_too_short),
                ((TextView) view(R.id.voice_board_text)).getText().toString());
        // A 2500 ms hold is sent with extensions.duration 2.5: 2500 ms over 1000.
        hold(view(R.id.record_button), 2500);
        waitForSent("t1", 4);
        JsonNode m = last("t1");
        assertEquals(2, m.get("type").asInt());
        assertEquals(110, m.get("mediaType").asInt());
        assertEquals(2.5, m.at("/extensions/duration").asDouble(), 0);
        assertEquals("aac", served(m.get("mediaValue").asText()));
    }

    @Test
    public void twoOthersTypingShowTwoNamesUntilTheyStop() throws Exception {
        open("t1");
        List<String> typing = Collections.singletonList("Typing");
        for (String uid : new String[]{"u2", "u3"}) {
            // Each user's JSON from the server fixture is reported as typing on this thread's
            // topic.
            LiveLayerStandIn.reportActive(TestSupport.server.user(uid).toString(), typing, "chat-thread/t1");
        }
        TextView label = view(R.id.typing_user);
        // Two typers are joined with "and"; the fixture names u2 and u3 Bob and Carol.
        waitFor(() -> label.getVisibility() == View.VISIBLE && label.getText().toString().equals("Bob and Carol are typing…"));
        for (String uid : new String[]{"u2", "u3"}) {
            LiveLayerStandIn.reportInactive(TestSupport.server.user(uid).toString(), typing, "chat-thread/t1");
        }
        // Once both stop, the label is hidden with GONE.
        waitFor(() -> label.getVisibility() == View.GONE);
    }

    @Test
    public void screenLeftBeforeItsThreadCameStopsListeningForTyping() throws Exception {
        screen = Robolectric.buildActivity(FragmentWrapperActivity.class,
                FragmentWrapperActivity.intent(ChatFragment.class).putExtra("id", "t9")).setup();
        // With no thread to load, the screen shows a toast, and the thread never arrives.
        waitFor(() -> ShadowToast.getLatestToast() != null); // the server has no t9
        // Destroying the screen before its thread arrived must still remove the typing listener.
        screen.pause().stop().destroy();
        // listeners is private in LiveLayerService, so reflection reads the map to check that it
        // is empty.
        Field listeners = LiveLayerService.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        assertTrue(((Map<?, ?>) listeners.get(TestSupport.app().getService("liveLayer"))).isEmpty());
    }

    @Test
    public void typingHereReportsStartOnceAndEndAfterClearing() {
        open("t1");
        List<String> events = new ArrayList<>();
        LiveLayerStandIn.subscribe("users-start-typing-at:t1", json -> events.add("start"));
        LiveLayerStandIn.subscribe("users-end-typing-at:t1", json -> events.add("end"));
        EditText edit = view(R.id.chat_edit);
        idle(3000); // a device is up longer than the report interval
        edit.setText("h");
        edit.setText("he");
        edit.setText("hey");
        // Three quick edits report start only once.
        assertEquals(Collections.singletonList("start"), events);
        // Clearing the text starts the end timer: no end at 2900 ms, an end by 3100 ms.
        edit.setText("");
        idle(2900);
        assertEquals(1, events.size());
        idle(200);
        assertEquals(java.util.Arrays.asList("start", "end"), events);
    }

    @Test
    public void nonMemberJoinsAndTheInputBecomesUsable() throws Exception {
        open("t2");
        // For a non-member, the join button takes the place of the text input.
        assertEquals(View.VISIBLE, view(R.id.chat_button).getVisibility());
        assertEquals(View.GONE, view(R.id.chat_edit).getVisibility());
        view(R.id.chat_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Accepting the dialog adds u1 to t2's membersUid on the server.
        dialog.findViewById(R.id.accept).performClick();
        waitFor(() -> view(R.id.chat_edit).getVisibility() == View.VISIBLE);
        assertTrue(ApiServer.contains((ArrayNode) TestSupport.server.thread("t2").get("membersUid"), "u1"));
        assertFalse(dialog.isShowing());
        assertTrue(view(R.id.chat_add).isEnabled());
        assertEquals(View.GONE, view(R.id.chat_button).getVisibility());
        // The service appends events in order, so the join is the first event recorded in this
        // test; t2 is public.
        StatisticsEventBuilder join = ((StatisticsService) TestSupport.app().getService("statistics")).events.get(0);
        assertEquals("Join Chat Thread", join.name);
        assertEquals("Public", join.params.get("Type"));
    }

    /**
     * Opens a thread whose messages the server refuses to this user.
     */
    private void openOutside(String thread) {
        screen = Robolectric.buildActivity(FragmentWrapperActivity.class,
                FragmentWrapperActivity.intent(ChatFragment.class).putExtra("id", thread)).setup();
        ChatFragment chat = (ChatFragment) screen.get().getSupportFragmentManager().findFragmentByTag("fragment");
        // Waits only for the thread, since the server refuses these threads' messages and no
        // message time may ever come.
        waitFor(() -> chat.getThread() != null);
    }

    @Test
    public void pendingRequestShowsTheApprovalToast_privateThreadRefusesTheJoin() throws Exception {
        openOutside("t4");
        view(R.id.chat_button).performClick();
        // u1's join request to t4 is still pending, so the button only raises this toast.
        assertEquals(screen.get().getString(R.string.chat_pending_approval), ShadowToast.getTextOfLatestToast());
        openOutside("t3");
        view(R.id.chat_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
        // The server's refusal text arrives as a toast; the dialog closes and the input stays
        // hidden.
        waitFor(() -> "This chat is private: only its members can invite you".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, view(R.id.chat_edit).getVisibility());
        assertFalse(ApiServer.contains((ArrayNode) TestSupport.server.thread("t3").get("membersUid"), "u1"));
    }

    @Test
    public void draftComesBackAfterStop() {
        open("t1");
        ((EditText) view(R.id.chat_edit)).setText("see you");
        // Destroying the screen keeps the draft, and a new screen for the same thread puts it back
        // in the input.
        screen.pause().stop().destroy();
        open("t1");
        assertEquals("see you", ((EditText) view(R.id.chat_edit)).getText().toString());
    }

    @Test
    public void sharedObjectGoesWithTheFirstMessageOnly() {
        open(new Intent().putExtra("id", "t1").putExtra("attachObjType", 1)
                .putExtra("attachObj", "{\"blogId\":\"b1\",\"title\":\"Trip plan\"}"));
        send("look at this");
        waitForSent("t1", 4);
        JsonNode info = last("t1").at("/extensions/attachedObjectInfo");
        assertEquals("b1", info.get("objectId").asText());
        assertEquals("ndc://blog/b1", info.get("link").asText());
        assertEquals("Trip plan", info.get("title").asText());
        // The second message carries no extensions, so the attachment goes with the first send
        // only.
        send("and this");
        waitForSent("t1", 5);
        assertTrue(last("t1").path("extensions").isMissingNode());
    }
}
