/*
 * Drives the input bar under a chat thread. It holds the text field, the add, send and voice
 * buttons and the voice-record panel, and it builds outgoing text, media and voice ChatMessage
 * objects that it hands to the chat service. It reports this user's typing and recording to the
 * live layer. It also subscribes to four typing and recording topics keyed by the thread id, so it
 * can show which other members are typing or recording. onCreate reads an optional object to
 * attach, and parseObject turns it into attach fields that buildAttachment puts on the next
 * outgoing message only. updateViews decides from the thread's status and membership whether the
 * normal controls or a join button are shown, and the join flow posts membership to the chat
 * server.
 */
package com.zalterix.chat;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zalterix.account.AccountService;
import com.zalterix.amino.R;
import com.zalterix.app.NVFragment;
import com.zalterix.chat.audio.AudioBoardLayout;
import com.zalterix.chat.audio.AudioHelper;
import com.zalterix.chat.audio.AudioRecordLayout;
import com.zalterix.chat.util.ChatService;
import com.zalterix.livelayer.LiveLayerService;
import com.zalterix.livelayer.ws.LiveLayerEventListener;
import com.zalterix.media.MediaPickerFragment;
import com.zalterix.model.Blog;
import com.zalterix.model.ChatMessage;
import com.zalterix.model.ChatThread;
import com.zalterix.model.Comment;
import com.zalterix.model.Item;
import com.zalterix.model.Media;
import com.zalterix.model.NVObject;
import com.zalterix.model.SharedFile;
import com.zalterix.model.User;
import com.zalterix.model.api.ApiResponse;
import com.zalterix.notification.Notification;
import com.zalterix.util.AndroidBug5497Workaround;
import com.zalterix.util.Callback;
import com.zalterix.util.JacksonUtils;
import com.zalterix.util.NVToast;
import com.zalterix.util.SoftKeyboard;
import com.zalterix.util.StatisticHelper;
import com.zalterix.util.StringUtils;
import com.zalterix.util.Utils;
import com.zalterix.util.dialog.AlertDialog;
import com.zalterix.util.dialog.ProgressDialog;
import com.zalterix.util.http.ApiRequest;
import com.zalterix.util.http.ApiResponseListener;
import com.zalterix.util.http.ApiService;
import com.zalterix.util.http.NameValuePair;
import com.zalterix.util.statistics.StatisticsService;
import com.zalterix.util.statistics.TmpValue;
import com.zalterix.widget.TintButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ChatInputFragment extends NVFragment implements View.OnClickListener, ChatFragment.Listener,
        MediaPickerFragment.OnResultListener {
    public static final String KEY_AUTO_CHECK = "autoCheckStrike";

    /**
     * Label passed as the source of every statistics event this fragment logs.
     */
    public String source = "Chat Thread";

    /**
     * One-shot flag set by the voice toggle just before it hides or shows the keyboard; the
     * keyboard observer consumes it with getAndRemove, so only the next visibility change sees it.
     */
    final TmpValue<Boolean> isSwitchingKeyboard = new TmpValue<>();// read once by the keyboard observer

    AudioBoardLayout audioBoardLayout;
    AudioRecordLayout audioRecordLayout;
    AudioHelper audioHelper;

    TextView button;
    protected EditText edit;
    private TextView tvTypingUser;
    LiveLayerService liveLayerService;
    View addButton;
    protected View sendButton;
    protected TintButton voiceButton;
    protected MediaPickerFragment mediaPicker;
    protected boolean returnToSend;
    protected ChatService chat;
    /**
     * Elapsed-realtime moment before which updateSendBtn keeps the send button disabled; the
     * too-fast branch of onClick sets it ten seconds ahead.
     */
    long blockUntil; // SystemClock.elapsedRealtime()

    /**
     * True once the attached object has gone out on a message, so buildAttachment adds it at most
     * once; it is kept across recreation through the saved state.
     */
    boolean showedAttachment;
    String attachMessage;
    String attachObjStr;
    private static final String ATTACH_MESSAGE = "attachMessage";
    private static final String ATTACH_OBJ = "attachObj";

    /**
     * The attach fields below are filled only by parseObject; attachObjectId stays null when
     * nothing could be parsed, which turns buildAttachment into a no-op.
     */
    String attachObjectId;
    int attachObjectType;
    NVObject attachObject;
    String attachLink;
    String attachTitle;
    String attachContent;
    List<Media> attachMediaList;
    AccountService accountService;

    private static final String ATTACH_OBJ_ID = "attachObjId";
    private static final String ATTACH_OBJ_TYPE = "attachObjType";

    /**
     * Re-entrance guard for updateViews, whose own setTextSize and visibility changes could
     * otherwise call back into it.
     */
    private boolean updating;
    /**
     * Minimum gap between two typing-active reports, and the delay before an emptied field is
     * confirmed as the end of typing.
     */
    private static final long TYPING_INTERVAL = 3000;
    /**
     * Time without edits after which an active typing report is withdrawn.
     */
    private static final long TYPING_TIMEOUT = 10000;
    private long lastTypingReportTime;
    private String lastTypingReportString;
    private boolean showTyping = true;
    boolean isKeyboardVisible;

    /**
     * Other members currently typing or recording, kept apart so the label can show either group;
     * the live-layer listener edits both.
     */
    private List<User> typingUser;
    private List<User> recordingUser;

    /**
     * Each topic is subscribed as name + ":" + thread id; the listener matches on contains, so the
     * thread suffix does not disturb the match.
     */
    private static final String TOPIC_TYPING_START = "users-start-typing-at";
    private static final String TOPIC_TYPING_END = "users-end-typing-at";
    private static final String TOPIC_RECORD_START = "users-start-recording-at";
    private static final String TOPIC_RECORD_END = "users-end-recording-at";

    /**
     * Non-null only between a typing-active report and its matching inactive report;
     * reportTypingEnd sends nothing while it is null, and afterTextChanged arms the timeout only
     * while it is set.
     */
    private String reportTarget;
    boolean started;
    /**
     * Holds the single "Typing" action added in onCreate; recording reports build their own list
     * instead.
     */
    List<String> actions = new ArrayList<>();
    /**
     * Shared report parameters; each report overwrites threadType before use.
     */
    HashMap<String, Object> params = new HashMap<>();

    /**
     * Merges live-layer membership events into the typing and recording lists and then redraws the
     * label.
     */
    private LiveLayerEventListener liveLayerEventListener = new LiveLayerEventListener() {
        @Override
        public void onUserJoined(String topic, List<User> users, int memberCount) {
            if (topic == null) {
                return;
            }
            // Removes this user's own id so the label never names the reader.
            if (users != null) {
                //remove self
                Utils.removeId(users, accountService.getUserId());
            }
            if (users == null) users = new ArrayList<>();
            // A start event adds only users not already listed. For example, typingUser [A] and an
            // event with [A, B] first drops A from the event list, so the result is [A, B] with no
            // duplicate.
            if (topic.contains(TOPIC_TYPING_START)) {
                if (typingUser == null) {
                    typingUser = new ArrayList<>();
                }
                for (User u : typingUser) {
                    //remove duplicate
                    Utils.removeId(users, u.id());
                }
                typingUser.addAll(users);
                showTyping = true;
            } else if (topic.contains(TOPIC_TYPING_END)) {
                if (typingUser != null) {
                    for (User u : users) {
                        Utils.removeId(typingUser, u.id());
                    }
                }
            } else if (topic.contains(TOPIC_RECORD_START)) {
                if (recordingUser == null) {
                    recordingUser = new ArrayList<>();
                }
                for (User u : recordingUser) {
                    //remove duplicate
                    Utils.removeId(users, u.id());
                }
                recordingUser.addAll(users);
                // A recording start switches the label to recording; a typing start switches it
                // back.
                showTyping = false;
            } else if (topic.contains(TOPIC_RECORD_END)) {
                if (recordingUser != null) {
                    for (User u : users) {
                        Utils.removeId(recordingUser, u.id());
                    }
                }
            }

            // Typing takes precedence only while someone is typing; with an empty typing list the
            // label falls back to recording users. End events change showTyping only through this
            // fallback.
            if (showTyping && (typingUser == null || typingUser.size() == 0)) {
                showTyping = false; //if no one typing, then show recording
            }
            updateTypingLayout();
        }

        @Override
        public void onUserLeft(String topic, List<User> users, int memberCount) {

        }
    };

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable s) {
            // Any text change while the keyboard is reported hidden brings the keyboard up.
            if (edit != null && !isKeyboardVisible) {
                SoftKeyboard.showSoftKeyboard(edit);
            }
            updateViews();
            // An emptied field does not end typing at once: the end check runs after
            // TYPING_INTERVAL and ends typing only if the field is still empty. Removing the
            // callback first keeps at most one check pending. Non-empty text cancels that check
            // and asks for a typing start, which throttles itself.
            if (TextUtils.isEmpty(s.toString())) {
                Utils.handler.removeCallbacks(typingEndCheckRunnable);
                Utils.postDelayed(typingEndCheckRunnable, TYPING_INTERVAL);
            } else {
                Utils.handler.removeCallbacks(typingEndCheckRunnable);
                reportTypingStart(s.toString());
            }
            // While a typing report is active, every edit pushes the timeout back, so the inactive
            // report goes out TYPING_TIMEOUT after the last edit.
            if (reportTarget != null) {
                Utils.handler.removeCallbacks(typingTimeOutRunnable);
                Utils.postDelayed(typingTimeOutRunnable, TYPING_TIMEOUT);
            }
        }
    };

    private Runnable typingTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            reportTypingEnd();
        }
    };

    private Runnable typingEndCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // Re-reads the field at run time because text typed during the delay means the user is
            // typing again.
            if (edit != null && TextUtils.isEmpty((edit.getText().toString()))) {
                reportTypingEnd();
            }
        }
    };

    private final View.OnFocusChangeListener textFocus = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Gaining focus scrolls the message list down so the newest messages stay visible
            // above the keyboard.
            if (hasFocus) {
                scrollChatListToBottom();
            }
        }
    };

    /**
     * Enables send only for non-empty text once both limits have passed; otherwise it reschedules
     * itself for the remaining wait.
     */
    private final Runnable updateSendBtn = new Runnable() {
        @Override
        public void run() {
            if (edit ==null) return;
            // Drops any pending run of itself, so repeated calls leave at most one scheduled
            // check.
            Utils.handler.removeCallbacks(this);
            if (edit.getText().length() == 0) {
                sendButton.setEnabled(false);
            } else {
                long t = chat.getLatestSendElapse();
                // The wait is the larger of the one-second gap after chat.getLatestSendElapse()
                // and the slow-down block. For example, t = 400 with no block gives wait = 600, so
                // the button is re-enabled 600 ms later; just after a slow-down the block gives
                // about 10000.
                long wait = Math.max(1000 - t, blockUntil - SystemClock.elapsedRealtime());
                if (wait > 0) {
                    Utils.postDelayed(this, wait);
                    sendButton.setEnabled(false);
                } else {
                    sendButton.setEnabled(true);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chat = getService("chat");
        audioHelper = new AudioHelper(this);
        accountService = getService("account");

        // On a fresh start the attach data comes from arguments and a new headless picker is added
        // under the tag "mediaPicker". After recreation the data comes from the bundle and the
        // existing picker is found by tag, so no second picker is added.
        if (savedInstanceState == null) {
            attachMessage = getStringParam("attachMessage");
            attachObjStr = getStringParam("attachObj");
            attachObjectType = getIntParam("attachObjType");
            parseObject(attachObjStr, attachObjectType);
            showedAttachment = false;
            mediaPicker = new MediaPickerFragment();
            Bundle args = new Bundle();
            args.putString("folder", "chat");
            mediaPicker.setArguments(args);
            getFragmentManager().beginTransaction().add(mediaPicker, "mediaPicker").commit();
        } else {
            attachMessage = savedInstanceState.getString(ATTACH_MESSAGE);
            attachObjStr = savedInstanceState.getString(ATTACH_OBJ);
            attachObjectType = savedInstanceState.getInt(ATTACH_OBJ_TYPE);
            parseObject(attachObjStr, attachObjectType);
            showedAttachment = savedInstanceState.getBoolean("showedAttachment");
            mediaPicker = (MediaPickerFragment) getFragmentManager().findFragmentByTag("mediaPicker");
        }
        // The listener is set again each time because the fragment instance is new after
        // recreation.
        mediaPicker.listener = this;
        liveLayerService = getService("liveLayer");

        actions.add("Typing");
        typingUser = new ArrayList<>();
        recordingUser = new ArrayList<>();
        // Without a thread id nothing is subscribed; onDestroy uses the same condition and topic
        // names to unsubscribe.
        if (getThreadId() != null) {
            liveLayerService.subscribe(TOPIC_TYPING_START + ":" + getThreadId(), liveLayerEventListener);
            liveLayerService.subscribe(TOPIC_TYPING_END + ":" + getThreadId(), liveLayerEventListener);
            liveLayerService.subscribe(TOPIC_RECORD_START + ":" + getThreadId(), liveLayerEventListener);
            liveLayerService.subscribe(TOPIC_RECORD_END + ":" + getThreadId(), liveLayerEventListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chat_input_layout, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        edit = v.findViewById(R.id.chat_edit);
        edit.addTextChangedListener(textWatcher);
        edit.setOnFocusChangeListener(textFocus);
        edit.setOnClickListener(this);
        button = v.findViewById(R.id.chat_button);
        button.setOnClickListener(this);
        addButton = v.findViewById(R.id.chat_add);
        addButton.setOnClickListener(this);
        sendButton = v.findViewById(R.id.chat_send);
        voiceButton = v.findViewById(R.id.voice);
        sendButton.setOnClickListener(this);
        // The stored draft is restored only on a fresh start, because the EditText restores its
        // own text after recreation.
        if (savedInstanceState == null && chat != null) {
            String draft = chat.getDraft(getThreadId());
            if (!TextUtils.isEmpty(draft)) {
                edit.setText(draft);
                edit.setSelection(edit.length());
            }
        }
        // Runs after the draft, so an attach message replaces any restored draft. Either setText
        // goes through the text watcher and may report typing.
        if (!TextUtils.isEmpty(attachMessage)) {
            edit.setText(attachMessage);
        }
        tvTypingUser = v.findViewById(R.id.typing_user);

        audioBoardLayout= v.findViewById(R.id.voice_board_layout);
        audioRecordLayout = v.findViewById(R.id.audio_record_layout);
        // The record panel, the keyboard observer and the voice-button handler are wired only when
        // the layout contains the record panel.
        if (audioRecordLayout != null) {
            audioRecordLayout.addOnStatusChangeListener(audioBoardLayout);
            audioRecordLayout.addOnRecordTimeChangeListener(audioBoardLayout);
            // A finished recording is wrapped in a Media with the returned type and uri and given
            // to sendVoiceMessage. The statistics event is logged whatever that call returns.
            audioRecordLayout.setRecordFinishListener(new RecordFinishListener() {
                @Override
                public void onRecordFinish(Uri audioPath, long duration, int mediaType) {
                        Media media = new Media();
                        media.type = mediaType;
                        media.url = audioPath.toString();
                        sendVoiceMessage(media, duration);
                        StatisticsService statistics = getService("statistics");
                        statistics.event("Chat Message Sent")
                                .userPropInc("Message Sent Total")
                                .param("Message Type", "Voice Note")
                                .param("Type", StatisticHelper.getChatThreadType(getThread(), null))
                                .source(source)
                                .logPerSession();
                }
            });
            audioRecordLayout.addRecordInfoListener(audioBoardLayout);
            // Only the start callback reports to the live layer; the end is reported through the
            // separate finish listener below.
            audioRecordLayout.addRecordInfoListener(new RecordInfoListener() {
                @Override
                public void onRecordStart(long mStartTime) {
                    reportRecordingStart();
                }

                @Override
                public void onBeyondMaxOver() {

                }

                @Override
                public void onBeyondMaxDuration() {

                }

                @Override
                public void onMessageTooShort() {

                }

                @Override
                public void onRecordCancel() {

                }

                @Override
                public void onRecordEnd() {

                }
            });
            audioRecordLayout.addRecordEventFinishListener(new RecordEventFinishListener() {
                @Override
                public void onRecordEnd() {
                    reportRecordingEnd();
                }
            });
            // Tracks keyboard visibility and settles the record panel. A shown keyboard always
            // hides the panel. A hidden keyboard opens the panel only when the voice toggle set
            // the one-shot flag to false just before hiding it. With no flag, or the true flag set
            // when returning to text, the panel is left as it is.
            SoftKeyboard.observeKeyboard(edit, new Callback<Boolean>() {
                @Override
                public void call(Boolean visible) {
                    isKeyboardVisible = visible;
                    updateRightView(isKeyboardVisible);
                    Boolean isSwitching = isSwitchingKeyboard.getAndRemove();
                    if (visible == Boolean.FALSE && isSwitching == visible) { // keyboard hidden by switching to voice input
                        audioRecordLayout.setVisibility(View.VISIBLE);
                    } else if (visible == Boolean.TRUE) {
                        audioRecordLayout.setVisibility(View.GONE);
                    }
                }
            });
            voiceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The board's visibility decides the direction: hidden board means switch to
                    // voice, shown board means switch back to text.
                    boolean isShowVoice = audioBoardLayout.getVisibility() != View.VISIBLE;
                    if (isShowVoice) {
                        // When showAVChatOnToast returns true, the switch to voice is abandoned.
                        if (audioHelper.showAVChatOnToast()) return;
                        edit.setVisibility(View.GONE);
                        voiceButton.setImageResource(R.drawable.ic_chat_input_keyboard);
                        audioBoardLayout.setVisibility(View.VISIBLE);
                        // The panel takes the keyboard's height so the layout does not jump, but
                        // never less than the minimum panel height; an unknown height of 0 keeps
                        // the layout's own height.
                        int keyboardHeight = AndroidBug5497Workaround.getKeyboardHeight(getActivity());
                        if (keyboardHeight > 0) {
                            audioRecordLayout.getLayoutParams().height = getValidAudioPanelHeight(keyboardHeight);
                        }
                        // With the keyboard up, the panel is opened later by the keyboard
                        // observer, after the keyboard has gone. Without it, both views show now,
                        // and the scroll is posted so it runs after the new layout.
                        if (isKeyboardVisible) {
                            // the keyboard observer shows the record panel once the keyboard is hidden
                            isSwitchingKeyboard.set(false);

                            SoftKeyboard.hideSoftKeyboard(edit);
                        } else {
                            audioBoardLayout.setVisibility(View.VISIBLE);
                            audioRecordLayout.setVisibility(View.VISIBLE);
                            Utils.post(() -> scrollChatListToBottom());
                        }
                        updateRightView(false);
                    } else {
                        edit.setVisibility(View.VISIBLE);
                        voiceButton.setImageResource(R.drawable.ic_chat_input_voice);
                        audioBoardLayout.setVisibility(View.GONE);
                        // Marks this keyboard show as a switch back to text, so the observer does
                        // not reopen the record panel; its visible branch hides the panel.
                        isSwitchingKeyboard.set(true);
                        SoftKeyboard.showSoftKeyboard(edit);

                        updateRightView(true);
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        // Withdraws any active typing report before the screen leaves the foreground, so other
        // members do not keep seeing this user as typing.
        reportTypingEnd();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (chat != null) {
            // Saves the current text as the thread's draft; onViewCreated reads it back on the
            // next fresh start.
            chat.setDraft(getThreadId(), edit.getText().toString());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors the four subscriptions made in onCreate, with the same listener instance.
        if (getThreadId() != null) {
            liveLayerService.unsubscribe(TOPIC_TYPING_START + ":" + getThreadId(), liveLayerEventListener);
            liveLayerService.unsubscribe(TOPIC_TYPING_END + ":" + getThreadId(), liveLayerEventListener);
            liveLayerService.unsubscribe(TOPIC_RECORD_START + ":" + getThreadId(), liveLayerEventListener);
            liveLayerService.unsubscribe(TOPIC_RECORD_END + ":" + getThreadId(), liveLayerEventListener);
        }
    }

    private void updateTypingLayout() {
        // Skips drawing when the fragment is detached or the label is absent, because live-layer
        // events can arrive at any time.
        if (!isAdded() || getActivity() == null || tvTypingUser == null) return;
        // The label is drawn only when the thread is unknown or its membershipStatus is 1.
        if (getThread() != null && getThread().membershipStatus != 1) return;
        List<User> users = showTyping ? typingUser : recordingUser;
        if (users != null && users.size() != 0) {
            tvTypingUser.setVisibility(View.VISIBLE);
            String text;
            // Names at most two users. For example, five typing users give the first two nicknames
            // and a remaining count of 3; three users pick the three-user string with two names.
            if (users.size() >= 4) {
                int remainingCount = users.size() - 2;
                text = getString(showTyping ? R.string.user_typing_4 : R.string.user_recording_4, users.get(0).nickname(), users.get(1).nickname(), remainingCount);
            } else if (users.size() >= 3) {
                text = getString(showTyping ? R.string.user_typing_3 : R.string.user_recording_3, users.get(0).nickname(), users.get(1).nickname());
            } else if (users.size() >= 2) {
                text = getString(showTyping ? R.string.user_typing_2 : R.string.user_recording_2, users.get(0).nickname(), users.get(1).nickname());
            } else {
                text = getString(showTyping ? R.string.user_typing_1 : R.string.user_recording_1, users.get(0).nickname());
            }
            tvTypingUser.setText(text);
        } else {
            tvTypingUser.setVisibility(View.GONE);
        }
    }

    public void hideKeyboardAndPanel() {
        SoftKeyboard.hideSoftKeyboard(edit);
        edit.setVisibility(View.VISIBLE);
        audioBoardLayout.setVisibility(View.GONE);
        audioRecordLayout.setVisibility(View.GONE);
        voiceButton.setImageResource(R.drawable.ic_chat_input_voice);
    }

    private int getValidAudioPanelHeight(int keyboardHeight) {
        // Raises the height to the minimum panel dimension. For example, a 300 px keyboard with a
        // 400 px minimum gives 400, while a 600 px keyboard stays 600.
        keyboardHeight = Math.max(keyboardHeight,
                getResources().getDimensionPixelSize(R.dimen.voice_record_panel_height_min));
        return keyboardHeight;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the raw attach string and its type are saved; onCreate rebuilds the parsed attach
        // fields from them with parseObject.
        outState.putString(ATTACH_MESSAGE, attachMessage);
        outState.putString(ATTACH_OBJ, attachObjStr);
        outState.putInt(ATTACH_OBJ_TYPE, attachObjectType);
        outState.putBoolean("showedAttachment", showedAttachment);
    }

    @Override
    public void onActiveChanged(boolean active) {
        super.onActiveChanged(active);
        if (active) {
            updateViews();
        }
    }

    public String getThreadId() {
        return getStringParam("id");
    }

    public ChatThread getThread() {
        // Inside a ChatFragment the parent's current thread is used; otherwise the "thread"
        // argument is parsed again on every call, so each call returns a fresh object.
        if (getParentFragment() instanceof ChatFragment) {
            return ((ChatFragment) getParentFragment()).getThread();
        } else {
            String threadStr = getStringParam("thread");
            return JacksonUtils.readAs(threadStr, ChatThread.class);
        }
    }

    @Override
    public void onThreadChanged() {
        // Refreshes the controls when the parent's thread changes, but only while this fragment is
        // attached.
        if (isAdded() && getActivity() != null) {//activity已经结束了。
            updateViews();
        }
    }

    private void reportRecordingStart() {
        ChatThread thread;
        if ((thread = getThread()) != null) {
            ArrayList<String> actions = new ArrayList<>();
            actions.add("Recording");
            // The report target is the type name from NVObject.objectTypeName(12) joined with the
            // thread id, the same form reportTypingStart uses.
            String target = NVObject.objectTypeName(12) + "/" + thread.id();
            params.put("threadType", thread.type);
            liveLayerService.reportActive(actions, target, params);
        }
    }

    private void reportRecordingEnd() {
        ChatThread thread;
        if ((thread = getThread()) != null) {
            ArrayList<String> actions = new ArrayList<>();
            actions.add("Recording");
            params.put("threadType", thread.type);
            String target = NVObject.objectTypeName(12) + "/" + thread.id();
            liveLayerService.reportInactive(actions, target, params);
        }
    }

    private void reportTypingStart(String text) {
        ChatThread thread;
        // Throttled to one active report per TYPING_INTERVAL. For example, edits at 0, 1, 2.5 and
        // 3.2 seconds report at 0 and 3.2 only.
        if ((thread = getThread()) != null && SystemClock.elapsedRealtime() - lastTypingReportTime > TYPING_INTERVAL) {
            reportTarget = NVObject.objectTypeName(12) + "/" + thread.id();
            params.put("threadType", thread.type);
            liveLayerService.reportActive(actions, reportTarget, params);
            lastTypingReportTime = SystemClock.elapsedRealtime();
            lastTypingReportString = text;
        }
    }

    private void reportTypingEnd() {
        ChatThread thread;
        // Sends an inactive report only after a start was reported, then clears the target so
        // repeated calls send nothing. lastTypingReportTime is left as is, so a new start within
        // three seconds of the last report is skipped.
        if ((thread = getThread()) != null && reportTarget != null) {
            params.put("threadType", thread.type);
            liveLayerService.reportInactive(actions, reportTarget, params);
            reportTarget = null;
        }
    }

    private void scrollChatListToBottom() {
        // Needs a fragment manager because the list fragment is looked up by tag in it.
        if (getFragmentManager() != null) {
            ChatListFragment f = getChatListFragment();
            if (f != null) f.scrollToBottom();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.chat_add: {
                Bundle info = new Bundle();
                info.putBoolean("add", true);
                // Opens the picker on the chat photo directory with an info bundle marked "add";
                // the picked media come back through onPickMediaResult.
                mediaPicker.pickMedia(chat.getPhotoDir(), info, 0, 3);
                break;
            }
            case R.id.chat_edit: {
                // A tap on the field is handled like gaining focus, so an already-focused field
                // still scrolls the list down.
                textFocus.onFocusChange(view, true);
                break;
            }
            // This button replaces the field when updateViews chose a non-zero style. A tap checks
            // the thread's states in a fixed order and shows a toast or the join dialog; when
            // membershipStatus is 1, only a thread of type 2 gets the public join dialog.
            case R.id.chat_button: {
                ChatThread thread = getThread();
                if (thread != null) {
                    if (thread.status == 9) {
                        NVToast.makeText(getContext(), R.string.chat_disabled_by_moderator, Toast.LENGTH_SHORT).show();
                    } else if (thread.condition == 2) {
                        NVToast.makeText(getContext(), R.string.chat_author_absent, Toast.LENGTH_SHORT).show();
                    } else if (thread.membershipStatus == 3) {
                        NVToast.makeText(getContext(), R.string.chat_pending_approval, Toast.LENGTH_SHORT).show();
                    } else if (thread.membershipStatus == 1) {
                        if (thread.type == 2) {
                            showJoinChatDialog(true);
                        } else {
                            NVToast.makeText(getContext(), R.string.chat_need_to_accept, Toast.LENGTH_SHORT).show();
                        }
                    } else if (thread.membershipStatus != 1) {
                        boolean publicChat = thread.type == 2;
                        showJoinChatDialog(publicChat);
                    }
                }
                break;
            }
            case R.id.chat_send: {
                // Too-fast sends are refused only in threads whose type is not 0. The ten-second
                // block is applied at once through updateSendBtn, which disables the button and
                // schedules its re-enable.
                if (getThread() != null && getThread().type != 0 && chat.isSendTooFast()) {
                    NVToast.makeText(getContext(), R.string.chat_slow_down, Toast.LENGTH_SHORT).show();
                    blockUntil = SystemClock.elapsedRealtime() + 10 * 1000;
                    updateSendBtn.run();
                    break;
                }
                String msg = edit.getText().toString();
                msg = msg.trim();
                // The text is trimmed before sending. Clearing the field afterwards goes through
                // the text watcher's empty path, and the statistics event is logged even when
                // sendMessage refused the text.
                sendMessage(msg);
                edit.setText(null);
                StatisticsService statistics = getService("statistics");
                statistics.event("Chat Message Sent")
                        .userPropInc("Message Sent Total")
                        .param("Message Type", "Text")
                        .param("Type", StatisticHelper.getChatThreadType(getThread(), null))
                        .source(source)
                        .logPerSession();
                break;
            }
        }
    }

    @Override
    public void onPickMediaResult(List<Media> list, Bundle info) {
        // Each picked item goes through sendMessage(Media), which sends only two media types.
        // Statistics are logged only when the picker supplied a pickSource.
        if (info != null && list.size() > 0) {
            for (Media m : list) {
                sendMessage(m);
            }
            String pickSource = info == null ? null : info.getString("pickSource");
            if (pickSource != null) {
                StatisticsService statistics = getService("statistics");
                statistics.event("Chat Message Sent").userPropInc("Message Sent Total")
                        .param("Message Type", "Other(" + pickSource + ")")
                        .param("Type", StatisticHelper.getChatThreadType(getThread(), null))
                        .source(source)
                        .logPerSession();
            }
        }
    }

    protected void updateViews() {
        // Returns early when the view has not been created yet or an update is already running.
        if (edit == null || updating) {
            return; // viewCreated not called yet, or in an updating
        }
        updating = true;
        SharedPreferences config = getService("prefs");
        boolean returnToSendChat = config.getBoolean("returnToSendChat", false);
        // Acts only when the preference differs from the mode in use, so the editor listener is
        // installed or removed once per change. In send mode both the IME send action and an Enter
        // key-down click the send button, going through the same rate limit.
        if (returnToSendChat != returnToSend && returnToSendChat) {
            returnToSend = returnToSendChat;
            edit.setSingleLine();
            edit.setImeOptions(EditorInfo.IME_ACTION_SEND);
            edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_SEND
                            || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                            && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        sendButton.performClick();
                        handled = true;
                    }
                    return handled;
                }
            });
        } else if (returnToSendChat != returnToSend && !returnToSendChat) {
            returnToSend = returnToSendChat;
            edit.setSingleLine(false);
            edit.setImeOptions(EditorInfo.IME_ACTION_UNSPECIFIED);
            edit.setOnEditorActionListener(null);
        }

        // Style 0 shows the normal controls, 1 a disabled join button and 2 a red one. The checks
        // run in order: no thread gives 1, status 9 gives 2, condition 2 gives 1 for type 2 and 0
        // otherwise, and any other thread that is not a member gives 1.
        int style = 0; //==0 normal ; >0 join chat button
        ChatThread thread = getThread();
        if (thread == null) {
            style = 1;
        } else if (thread.status == 9) {
            style = 2;
        } else if (thread.condition == 2) {
            if (thread.type == 2) {
                style = 1;
            } else {
                style = 0;
            }
        } else if (thread.membershipStatus != 1) {
            style = 1;
        }

        // Add and voice work only in the normal style; send is further limited by updateSendBtn.
        addButton.setEnabled(style == 0);
        if (voiceButton != null) {
            voiceButton.setEnabled(style == 0);
        }
        if (style == 0) {
            updateSendBtn.run();
        } else {
            sendButton.setEnabled(false);
        }
        // An open record panel hides the field even in the normal style.
        boolean isPanelShown = audioRecordLayout != null && audioRecordLayout.getVisibility() == View.VISIBLE;
        // 显示面板应该隐藏输入框
        edit.setVisibility(style == 0 && !isPanelShown ? View.VISIBLE : View.GONE);
        button.setVisibility(style == 0 ? View.GONE : View.VISIBLE);
        if (style != 0) {
            button.setBackgroundResource(style == 1 ? R.drawable.edit_round_disabled : R.drawable.edit_round_red);
        }
        // Text that StringUtils.getPureEmojiCount counts at 1 to 3 is shown at 33 dip; any other
        // text is shown at 15 dip.
        if (edit.getText() != null && StringUtils.getPureEmojiCount(edit.getText().toString()) > 0
                && StringUtils.getPureEmojiCount(edit.getText().toString()) < 4) {
            edit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 33);
        } else {
            edit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        }
        updateRightView(isKeyboardVisible);

        updating = false;
    }

    /**
     * Send appears only when the keyboard is visible and the field has text; in every other case
     * the voice button takes its place.
     */
    private void updateRightView(boolean isKeyboardVisible) {
        if (isKeyboardVisible) {
            if (edit.getText().length() == 0) {
                sendButton.setVisibility(View.GONE);
                if (voiceButton != null) {
                    voiceButton.setVisibility(View.VISIBLE);
                }
            } else {
                sendButton.setVisibility(View.VISIBLE);
                if (voiceButton != null) {
                    voiceButton.setVisibility(View.GONE);
                }
            }
        } else {
            sendButton.setVisibility(View.GONE);
            if (voiceButton != null) {
                voiceButton.setVisibility(View.VISIBLE);
            }
        }
    }

    public boolean sendMessage(String text) {
        boolean sent = false;
        // Whitespace-only text is refused with a toast; sendMessage returns false.
        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(text.trim())) {
            // Without a latest message time nothing is sent and no toast is shown; the send
            // methods all assume the "chatList" fragment exists.
            Date time = getChatListFragment().getLatestMessageTime();
            if (time != null) {
                // Rounds the latest message time down to the whole second and adds one second, so
                // the new message sorts after it. For example, 5750 ms becomes 5750 - 750 + 1000 =
                // 6000.
                Date adjustedTime = new Date(time.getTime() - time.getTime() % 1000 + 1000);
                ChatMessage msg = new ChatMessage();
                msg.clientRefId = ChatService.generateClientRefId();
                msg.createdTime = adjustedTime;
                msg.type = 0;
                msg.content = text;
                buildAttachment(msg);
                msg.threadId = getThreadId();
                AccountService account = getService("account");
                User user = account.getUserProfile();
                // Copies only the profile fields needed to draw the author next to the message.
                if (user != null) {
                    msg.author = new User();
                    msg.author.uid = user.uid;
                    msg.author.icon = user.icon;
                    msg.author.nickname = user.nickname;
                    msg.author.role = user.role;
                    msg.author.level = user.level;
                }
                chat.postMessage(msg);
                // A sent text also withdraws any active typing report.
                reportTypingEnd();
                sent = true;
            }
        } else {
            NVToast.makeText(getContext(), getString(R.string.chat_input_not_empty), Toast.LENGTH_SHORT).show();
        }
        return sent;
    }

    public boolean sendVoiceMessage(Media m, long duration) {
        boolean sent = false;
        // Only media of type 110 are sent; anything else returns false.
        if (m.type == 110) {
            Date time = getChatListFragment().getLatestMessageTime();
            if (time != null) {
                Date adjustedTime = new Date(time.getTime() - time.getTime() % 1000 + 1000);
                ChatMessage msg = new ChatMessage();
                msg.clientRefId = ChatService.generateClientRefId();
                msg.createdTime = adjustedTime;
                msg.type = 2;
                msg.content = m.caption;
                msg.mediaType = m.type;
                msg.mediaValue = m.url;
                msg.threadId = getThreadId();
                // The duration is stored in seconds as a double. For example, 2500 ms becomes 2.5;
                // a duration of 0 adds no extension.
                if (duration != 0) {
                    if (msg.extensions == null) {
                        msg.extensions = JacksonUtils.createObjectNode();
                    }
                    msg.extensions.put("duration", (double) duration/1000);
                }
                AccountService account = getService("account");
                User user = account.getUserProfile();
                if (user != null) {
                    msg.author = new User();
                    msg.author.uid = user.uid;
                    msg.author.icon = user.icon;
                    msg.author.nickname = user.nickname;
                    msg.author.role = user.role;
                    msg.author.level = user.level;
                }
                chat.postMessage(msg);
                sent = true;
            }
        }
        return sent;
    }

    public boolean sendMessage(Media m) {
        boolean sent = false;
        // Only media of types 100 and 103 are sent. Unlike voice notes, these can carry the
        // pending attachment.
        if (m.type == 100 || m.type == 103) {
            Date time = getChatListFragment().getLatestMessageTime();
            if (time != null) {
                Date adjustedTime = new Date(time.getTime() - time.getTime() % 1000 + 1000);
                ChatMessage msg = new ChatMessage();
                msg.clientRefId = ChatService.generateClientRefId();
                msg.createdTime = adjustedTime;
                msg.type = 0;
                msg.content = m.caption;
                msg.mediaType = m.type;
                msg.mediaValue = m.url;
                msg.threadId = getThreadId();
                buildAttachment(msg);
                AccountService account = getService("account");
                User user = account.getUserProfile();
                if (user != null) {
                    msg.author = new User();
                    msg.author.uid = user.uid;
                    msg.author.icon = user.icon;
                    msg.author.nickname = user.nickname;
                    msg.author.role = user.role;
                    msg.author.level = user.level;
                }
                chat.postMessage(msg);
                sent = true;
            }
        }
        return sent;
    }

    private void buildAttachment(ChatMessage message) {
        // Runs only while an attach object was parsed and not yet sent. It replaces the message's
        // extensions with a new node holding attachedObjectInfo.
        if (attachObjectId != null && !showedAttachment) {
            message.extensions = JacksonUtils.createObjectNode();
            ObjectNode attach = JacksonUtils.createObjectNode();

            attach.put("objectId", attachObjectId);
            attach.put("objectType", attachObjectType);
            attach.put("link", attachLink);
            attach.put("title", attachTitle);
            attach.put("content", attachContent);

            // Comments carry their own parent. For a chat message the parent is its thread,
            // written with parentType 12.
            if (attachObject instanceof Comment) {
                attach.put("parentId", ((Comment)attachObject).parentId);
                attach.put("parentType", ((Comment) attachObject).parentType);
            } else if (attachObject instanceof ChatMessage) {
                attach.put("parentId", attachObject.parentId());
                attach.put("parentType", 12);
            }

            // The media list goes through JSON text to become an ArrayNode; a null list is written
            // as null.
            ArrayNode mediaListNode = JacksonUtils.createArrayNode(JacksonUtils.writeAsString(attachMediaList));
            attach.put("mediaList", attachMediaList == null ? null : mediaListNode);

            message.extensions.put("attachedObjectInfo", attach);
            // Setting the flag here makes the attachment go out with the first text or media
            // message only.
            showedAttachment = true;
        }
    }

    private void parseObject(String objectStr, int objType) {
        if (objectStr != null) {
            Class clazz = null;
            // The attach type picks the model class; any type not listed leaves all attach fields
            // unset.
            switch (objType) {
                case 0:
                    clazz = User.class;
                    break;
                case 1:
                    clazz = Blog.class;
                    break;
                case 2:
                    clazz = Item.class;
                    break;
                case 3:
                    clazz = Comment.class;
                    break;
                case 7:
                    clazz = ChatMessage.class;
                    break;
                case 12:
                    clazz = ChatThread.class;
                    break;
                case 109:
                    clazz = SharedFile.class;
                    break;
            }
            if (clazz != null) {
                attachObject = (NVObject) JacksonUtils.readAs(objectStr, clazz);
                if (attachObject != null) {
                    // The id and type are taken from the generic parse; each branch below then
                    // parses the string again as its concrete class to read title, content, media
                    // and link.
                    attachObjectId = attachObject.id();
                    attachObjectType = objType;
                    String scheme = "ndc://";
                    if (attachObject instanceof Blog) {
                        attachObject = JacksonUtils.readAs(attachObjStr, Blog.class);
                        attachTitle = ((Blog)attachObject).getShowTitle();
                        attachContent = ((Blog)attachObject).getShowContent();
                        attachMediaList = ((Blog) attachObject).getShowMedialist();
                        attachLink = scheme + NVObject.objectTypeName(objType) + "/" + attachObject.id();
                    } else if (attachObject instanceof Item) {
                        attachObject = JacksonUtils.readAs(attachObjStr, Item.class);
                        attachTitle = ((Item)attachObject).title();
                        attachContent = ((Item)attachObject).content();
                        attachMediaList = ((Item)attachObject).mediaList;
                        attachLink = scheme + NVObject.objectTypeName(objType) + "/" + attachObject.id();

                    } else if (attachObject instanceof ChatMessage) {
                        attachObject = JacksonUtils.readAs(attachObjStr, ChatMessage.class);
                        attachTitle = null;
                        attachContent = ((ChatMessage)attachObject).content;
                        // A chat message contributes a one-item media list only when its mediaType
                        // is 103 or 100, and its link points at the parent thread.
                        if (((ChatMessage)attachObject).mediaType == 103
                                || ((ChatMessage) attachObject).mediaType == 100) {
                            Media media = new Media();
                            media.type = ((ChatMessage)attachObject).mediaType;
                            media.url = ((ChatMessage)attachObject).mediaValue;
                            List<Media> medias = new ArrayList<>();
                            medias.add(media);
                            attachMediaList = medias;
                        } else {
                            attachMediaList = null;
                        }
                        attachLink = scheme + "chat-thread/" + attachObject.parentId();
                    } else if (attachObject instanceof Comment) {
                        attachObject = JacksonUtils.readAs(attachObjStr, Comment.class);
                        attachTitle = null;
                        attachContent = ((Comment)attachObject).content;
                        attachMediaList = ((Comment)attachObject).mediaList;
                        attachLink = scheme + NVObject.objectTypeName(((Comment)attachObject).parentType) + "/"
                                + ((Comment)attachObject).parentId + "/" + NVObject.objectTypeName(objType)+ "/" + attachObject.id();

                    }else if (attachObject instanceof ChatThread) {
                        attachObject = JacksonUtils.readAs(attachObjStr, ChatThread.class);
                        attachTitle = null;
                        attachContent = ((ChatThread)attachObject).content;
                        attachMediaList = null;
                        attachLink = scheme + NVObject.objectTypeName(objType)+ "/" + attachObject.id();

                    } else if (attachObject instanceof User) {
                        attachObject = JacksonUtils.readAs(attachObjStr, User.class);
                        attachTitle = null;
                        attachContent = ((User)attachObject).content;
                        attachMediaList = ((User)attachObject).mediaList;
                        attachLink = scheme + NVObject.objectTypeName(objType)+ "/" + attachObject.id();
                    }
                }
            }
        }
    }

    protected ChatListFragment getChatListFragment() {
        // Found by the tag "chatList" in the same fragment manager; the send methods dereference
        // the result without a check.
        return (ChatListFragment) getFragmentManager().findFragmentByTag("chatList");
    }

    protected void showJoinChatDialog(boolean isPublic) {
        // Without an account the user is sent to login instead of seeing the dialog.
        if (!accountService.hasAccount()) {
            ensureLogin(new Intent());
        }else {
            AlertDialog alertDialog = new AlertDialog(getContext());
            // Public threads use the overridable requestJoinThreadLayoutId layout; other threads
            // get the private-channel layout.
            alertDialog.setContentView(isPublic ? requestJoinThreadLayoutId() : R.layout.dialog_private_channel_not_allow);
            alertDialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed from the join callback, which fires after both
                    // success and failure.
                    requestToJoinChannel(new Callback<Boolean>() {
                        @Override
                        public void call(Boolean obj) {
                            alertDialog.dismiss();
                        }
                    });
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Hook for subclasses to supply a different public-join dialog layout.
     */
    protected int requestJoinThreadLayoutId() {
        return R.layout.dialog_request_join_public;
    }

    protected void requestToJoinChannel(Callback<Boolean> callback) {
        ChatThread chatThread = getThread();
        // Runs only for a known thread whose membershipStatus is not 1; otherwise neither the
        // request nor the callback happens.
        if (chatThread != null && chatThread.membershipStatus != 1) {
            ProgressDialog progressDialog = new ProgressDialog(getContext());
            progressDialog.show();
            AccountService account = getService("account");
            String myUid = account.getUserId();
            ApiRequest req = ApiRequest.builder().chatServer().post()
                    .path("/chat/thread/" + getThreadId() + "/member/" + myUid)
                    .build();
            ApiService api = getService("api");
            api.exec(req, new ApiResponseListener<ApiResponse>(ApiResponse.class) {

                @Override
                public void onFinish(ApiRequest req, ApiResponse resp) throws Exception {
                    super.onFinish(req, resp);
                    // On success a clone of the thread with membershipStatus 1 is broadcast as an
                    // "update" notification, so views holding the thread can refresh; the original
                    // object is left unchanged.
                    ChatThread updated = (ChatThread) chatThread.clone();
                    updated.membershipStatus = 1;
                    Notification n = new Notification("update", updated);
                    sendNotification(n);
                    if (callback != null) {
                        callback.call(true);
                    }
                    progressDialog.dismiss();
                    onUserJoinedThread();
                }

                @Override
                public void onFail(ApiRequest req, int statusCode, List<NameValuePair> headers, String message, ApiResponse resp, Throwable t) {
                    super.onFail(req, statusCode, headers, message, resp, t);
                    // A failure shows the server message in a long toast and still calls back with
                    // true, so the caller's dialog closes.
                    NVToast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                    if (callback != null) {
                        callback.call(true);
                    }
                    progressDialog.dismiss();
                }
            });
            // Maps thread type to the statistics label: 0 is "1-1", 1 is "Group", 2 is "Public",
            // anything else "Others".
            String type = "Others";
            if (chatThread.type == 0) {
                type = "1-1";
            } else if (chatThread.type == 1) {
                type = "Group";
            } else if (chatThread.type == 2) {
                type = "Public";
            }
            StatisticsService statistics = getService("statistics");
            statistics.event("Join Chat Thread")
                    .userPropInc("Join Chat Thread Total")
                    .param("Type", type)
                    .source(source);
        }
    }

    /**
     * Called after a successful join request; empty here, for subclasses to override.
     */
    protected void onUserJoinedThread() {

    }
}
