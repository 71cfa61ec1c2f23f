/*
 * Keeps a single main channel. join asks RtcStandIn to join; the answer for the thread still being
 * joined creates mainChannel. After that, each pushed onChannel replaces the channel's type, role,
 * uid and user list and rebuilds userWrappers, reusing the wrappers of users already present.
 * Pushes for any thread other than the main one are dropped, except exceptions, which go to the
 * listeners registered for their thread id. Local toggles flip the local wrapper's status and the
 * matching RtcStandIn flag. Leaving, a forced quit, or joining another thread all pass through
 * clearMainChannel, which also removes the floating window and the notification.
 */
package com.zalterix.chat.rtc;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalterix.account.AccountService;
import com.zalterix.amino.R;
import com.zalterix.app.NVContext;
import com.zalterix.chat.call.CallScreenService;
import com.zalterix.chat.screenroom.SRRoleChangeListener;
import com.zalterix.chat.screenroom.ScreenRoomService;
import com.zalterix.chat.signalling.ChannelUser;
import com.zalterix.chat.signalling.SignallingChannel;
import com.zalterix.chat.video.ChannelAutoEndingListener;
import com.zalterix.chat.video.ChannelChangeListener;
import com.zalterix.chat.video.RtcChatManager;
import com.zalterix.chat.video.view.VoiceCallHelper;
import com.zalterix.model.ChatThread;
import com.zalterix.model.User;
import com.zalterix.util.JacksonUtils;
import com.zalterix.util.Log;
import com.zalterix.util.Utils;
import com.zalterix.util.ws.WsException;
import com.zalterix.video.model.ChannelActionCallback;
import com.zalterix.video.model.ChannelActionError;
import com.zalterix.video.model.ChannelActionResult;
import com.zalterix.video.ui.UserStatusData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.RtcStandIn;

/**
 * The app's side of live channels: one main channel at a time, joined through the signalling
 * server by type (1 voice, 3 avatar, 4 video, 5 screening room) and role (1 presenter, 2
 * audience); its users by channel uid with their media status; the local mic, camera and speaker
 * on the media engine; every channel event told to the listeners of its thread id; and, while the
 * channel screen is closed, the ongoing-call notification and a floating window that leads back.
 */
public class RtcService implements RtcStandIn.Client {
    /**
     * showNotification posts under this id and cleaningAttachedWindows cancels it, so at most one
     * ongoing-call notification exists.
     */
    public static final int NOTIFICATION_ID = 0x7c1;
    private static final String TAG = "RtcService";
    private static final String NOTIFICATION_CHANNEL = "rtc";
    /**
     * The channel screen is started by class name, through Intent.setClassName.
     */
    private static final String SCREEN_CLASS = "com.zalterix.chat.video.RtcMainActivity";

    /**
     * 0 while the channel shows on its screen, 1 while in a floating window.
     */
    public int channelShowingMode;
    public boolean inviteToolTipShown;
    public boolean isLauncher;
    /**
     * Cleared with the main channel, so the screening-room role listeners hear the role again at
     * the first push of the next type-5 channel.
     */
    public boolean isScreenRoomRoleSet;
    /**
     * The type of the channel left or ended last.
     */
    public int preChannelType;

    private final NVContext context;
    private final VoiceCallHelper voiceCallHelper;
    private final RtcChatManager rtcChatManager;
    /**
     * Both maps are keyed by thread id; the register methods call it channelId, but it is the same
     * value that listeners(threadId) looks up.
     */
    private final Map<String, List<ChannelChangeListener>> channelListeners = new HashMap<>();
    private final Map<String, List<SignallingExceptionListener>> exceptionListeners = new HashMap<>();
    private final List<SRRoleChangeListener> srRoleListeners = new ArrayList<>();
    private final List<ChannelAutoEndingListener> autoEndingListeners = new ArrayList<>();
    /**
     * Keyed by channel uid; it is the same instance throughout, cleared and refilled on each join,
     * push and clear.
     */
    private final SparseArray<ChannelUserWrapper> userWrappers = new SparseArray<>();
    /**
     * Emptied at each join and clear, so mutes do not carry over to another channel.
     */
    private final Set<String> mutedUserList = new HashSet<>();
    private final Set<String> joinToolTipShown = new HashSet<>();

    /**
     * Non-null from a successful join answer until a leave or forced quit clears it.
     */
    private SignallingChannel mainChannel;
    /**
     * The thread whose join answer is still awaited; answers for any other thread, and answers
     * after exitAvChannel cleared it, are ignored.
     */
    private String joiningThreadId;
    private ChatThread mainChatThread;
    private boolean channelCreator;
    /**
     * Once set, it stays true for the rest of the channel, even after the other party leaves; each
     * join and each clear resets it.
     */
    private boolean privateMainChannelFullBefore;
    /**
     * Index 0 holds the channel's thread id and index 1 the thread JSON; screenIntent uses them
     * only when index 0 names the main thread.
     */
    private String[] attachInfo;
    private Drawable audioBlurredDrawable;
    /**
     * Non-null only while the overlay is attached to the WindowManager.
     */
    private FrameLayout floatingWindow;

    public RtcService(NVContext context) {
        this.context = context;
        voiceCallHelper = new VoiceCallHelper(context.getContext());
        rtcChatManager = new RtcChatManager(context.getContext());
    }

    // ---- joining and leaving ----

    public void joinAudioAsPresenter(int ndcId, String channelId) {
        // The eight join methods differ only in the type and role numbers they pass to join.
        join(ndcId, channelId, 1, 1);
    }

    public void joinAudioAsAudience(int ndcId, String channelId) {
        join(ndcId, channelId, 1, 2);
    }

    public void joinAvatarAsPresenter(int ndcId, String channelId) {
        join(ndcId, channelId, 3, 1);
    }

    public void joinAvatarAsAudience(int ndcId, String channelId) {
        join(ndcId, channelId, 3, 2);
    }

    public void joinVideoAsPresenter(int ndcId, String channelId) {
        join(ndcId, channelId, 4, 1);
    }

    public void joinVideoAsAudience(int ndcId, String channelId) {
        join(ndcId, channelId, 4, 2);
    }

    public void joinScreenRoomAsPresenter(int ndcId, String channelId) {
        join(ndcId, channelId, 5, 1);
    }

    public void joinScreenRoomAsAudience(int ndcId, String channelId) {
        join(ndcId, channelId, 5, 2);
    }

    /**
     * Joins the thread's channel (the channel keeps its type when it is already live), leaving
     * another main channel first. A refused join is told as onError.
     */
    private void join(int ndcId, final String threadId, int type, int role) {
        // Joining the main channel's own thread again, for example to change role, does not leave
        // it first.
        if (mainChannel != null && !threadId.equals(mainChannel.threadId)) {
            exitAvChannel(mainChannel.ndcId, mainChannel.threadId);
        }
        AccountService account = context.getService("account");
        User me = account.getUserProfile();
        // Without a loaded profile, a User carrying only the account's uid is used.
        if (me == null) {
            me = new User();
            me.uid = account.getUserId();
        }
        // Hands over this service, the RtcStandIn.Client, so the pushes below reach it.
        RtcStandIn.connect(me.uid, this);
        // Set before the request, so the answer checks below can tell whether this join is still
        // wanted.
        joiningThreadId = threadId;
        privateMainChannelFullBefore = false;
        RtcStandIn.join(me, ndcId, threadId, type, role, new RtcStandIn.JoinAnswer() {
            @Override
            public void onJoined(SignallingChannel channel) {
                // A later join to another thread, or an exit, has replaced or cleared
                // joiningThreadId, so this late answer is dropped.
                if (!threadId.equals(joiningThreadId)) return;
                joiningThreadId = null;
                // The new main channel starts with only thread, community, type and uid. Its role
                // and user list come from the onChannel call below, so that call sees a role
                // change and sets the engine's mic and camera.
                mainChannel = new SignallingChannel();
                mainChannel.threadId = threadId;
                mainChannel.ndcId = channel.ndcId;
                mainChannel.channelType = channel.channelType;
                mainChannel.channelUid = channel.channelUid;
                // The previous channel's users and mutes are dropped before listeners hear of the
                // join.
                userWrappers.clear();
                mutedUserList.clear();
                // onJoinChannel comes before the user and role events that onChannel sends.
                for (ChannelChangeListener l : listeners(threadId)) l.onJoinChannel(mainChannel);
                onChannel(channel);
            }

            @Override
            public void onFailed(int code, String message) {
                if (!threadId.equals(joiningThreadId)) return;
                joiningThreadId = null;
                // A refused join leaves any current mainChannel untouched.
                for (ChannelChangeListener l : listeners(threadId)) l.onError(code, message);
            }
        });
    }

    public void exitAvChannel(int ndcId, String threadId) {
        exitAvChannel(ndcId, threadId, null);
    }

    /**
     * Leaves the thread's channel; the callback gets the server's answer.
     */
    public void exitAvChannel(int ndcId, String threadId, final ChannelActionCallback<ChannelActionResult> callback) {
        // Leaving a thread that is still being joined makes its pending answer be ignored.
        if (Utils.isEquals(joiningThreadId, threadId)) joiningThreadId = null;
        // Local state is cleared only when this thread is the main channel; the leave request is
        // sent in every case.
        SignallingChannel left = mainChannel != null && Utils.isEquals(mainChannel.threadId, threadId) ? mainChannel : null;
        if (left != null) {
            // Cleared before the listeners run, so during onLeaveChannel getMainSigChannel already
            // returns null.
            clearMainChannel();
            for (ChannelChangeListener l : listeners(threadId)) l.onLeaveChannel(left);
        }
        AccountService account = context.getService("account");
        RtcStandIn.leave(account.getUserId(), threadId, ok -> {
            // The result carries only the server's ok, never an error.
            if (callback != null) callback.call(new ChannelActionResult(ok, null));
        });
    }

    private void clearMainChannel() {
        // Recorded before mainChannel is nulled; nothing resets it until the next clear.
        preChannelType = mainChannel.channelType;
        mainChannel = null;
        userWrappers.clear();
        mutedUserList.clear();
        isScreenRoomRoleSet = false;
        privateMainChannelFullBefore = false;
        cleaningAttachedWindows();
    }

    public void requestToBePresenter(ChannelActionCallback<ChannelActionResult> callback) {
        // A screening room whose permission action is 2 takes its presenters with the camera off.
        boolean videoOff = mainChannel != null && mainChannel.channelType == 5
                && ((ScreenRoomService) context.getService("screenRoom")).getPermissionAction() == 2;
        // A type-5 room with permission action 2 passes (false, true); every other case passes
        // (true, false), which leaves the camera on after promotion.
        requestToBePresenter(callback, !videoOff, videoOff);
    }

    /**
     * Asks the server to make the local user a presenter, with the camera on unless enableVideo
     * is false or muteVideo true; at the presenter limit the result's error is
     * ERROR_REQUEST_TO_BE_PRESENTER.
     */
    public void requestToBePresenter(final ChannelActionCallback<ChannelActionResult> callback,
                                     final boolean enableVideo, final boolean muteVideo) {
        if (mainChannel == null) {
            // Without a main channel the callback fails at once with no error, and no request is
            // sent.
            callback.call(new ChannelActionResult(false, null));
            return;
        }
        AccountService account = context.getService("account");
        RtcStandIn.requestPresenter(account.getUserId(), mainChannel.threadId, ok -> {
            // The local wrapper is looked up when the answer arrives, so it is null if the channel
            // was left in the meantime, and then only the callback runs.
            ChannelUserWrapper me = getMainChannelLocalUserWrapper();
            if (ok && me != null) {
                // For example, (true, false) gives videoMuted false and a live camera; (false,
                // true) gives true.
                me.userStatus.videoMuted = !enableVideo || muteVideo;
                RtcStandIn.cameraMuted = me.userStatus.videoMuted;
                updateMyStatusData();
            }
            callback.call(new ChannelActionResult(ok, ok ? null : ChannelActionError.ERROR_REQUEST_TO_BE_PRESENTER));
        });
    }

    // ---- what the server pushes ----

    @Override
    public void onChannel(SignallingChannel channel) {
        // Pushes before the join answer, or for another thread, are ignored.
        if (mainChannel == null || !mainChannel.threadId.equals(channel.threadId)) return;
        SignallingChannel ch = mainChannel;
        // The old list, role and host flag are captured before being overwritten, so the changes
        // can be detected below.
        List<ChannelUser> oldUsers = ch.userList;
        int oldRole = ch.joinRole;
        boolean wasHost = isScreenRoomHost();
        ch.channelType = channel.channelType;
        ch.joinRole = channel.joinRole;
        ch.channelUid = channel.channelUid;
        ch.userList = channel.userList;

        // Reusing old wrappers by channel uid keeps each user's status data and surface view
        // across pushes; users missing from the new list are dropped.
        SparseArray<ChannelUserWrapper> old = userWrappers.clone();
        userWrappers.clear();
        List<ChannelUser> joined = new ArrayList<>();
        for (ChannelUser user : ch.userList) {
            ChannelUserWrapper wrapper = old.get(user.channelUid);
            if (wrapper == null) {
                joined.add(user);
                // A voice channel (type 1) gets no view. The local user gets the manager's local
                // surface, and everyone else gets a new SurfaceView.
                SurfaceView view = ch.channelType == 1 ? null : user.channelUid == ch.channelUid
                        ? rtcChatManager.getLocalUserSurfaceView() : new SurfaceView(context.getContext());
                wrapper = new ChannelUserWrapper(user, user.channelUid, new UserStatusData(user.channelUid, view, 0));
            }
            // The wrapper always takes the newest ChannelUser, so role and host flags follow the
            // server.
            wrapper.channelUser = user;
            userWrappers.put(user.channelUid, wrapper);
        }
        int presenters = voiceCallHelper.getPresenterCount(ch.userList);
        // Latches true once a private call has two or more presenters; only a new join or a clear
        // resets it.
        if (presenters >= 2 && voiceCallHelper.isPrivateCall(mainChatThread, ch.channelType)) {
            privateMainChannelFullBefore = true;
        }

        String threadId = ch.threadId;
        // Listeners hear, in order: the status change, one onUserJoined per new user, the list
        // change, the wrapper change, then the role change if there is one.
        for (ChannelChangeListener l : listeners(threadId)) l.onChannelStatusChange(ch);
        for (ChannelUser user : joined) {
            for (ChannelChangeListener l : listeners(threadId)) l.onUserJoined(ch, user);
        }
        for (ChannelChangeListener l : listeners(threadId)) l.onChannelUserListChanged(ch, oldUsers, ch.userList);
        for (ChannelChangeListener l : listeners(threadId)) l.onUserWrapperListChanged(userWrappers);
        ChannelUserWrapper me = getMainChannelLocalUserWrapper();
        if (oldRole != ch.joinRole) {
            // At each join (a fresh main channel has no role) and role change the engine follows the
            // local status: an audience sends nothing, a voice channel no video.
            if (me != null) {
                // For example, an audience member (role 2) has mic and camera forced off. A
                // presenter in a voice channel has the camera off and the mic following
                // voiceMuted.
                RtcStandIn.micMuted = ch.joinRole != 1 || me.userStatus.voiceMuted;
                RtcStandIn.cameraMuted = ch.joinRole != 1 || ch.channelType == 1 || me.userStatus.videoMuted;
            }
            for (ChannelChangeListener l : listeners(threadId)) l.onUserRoleChanged(ch, me == null ? null : me.channelUser);
        }
        // The screening-room role is announced at the first push of a type-5 channel, and
        // afterwards only when the local host flag flips.
        if (ch.channelType == 5 && (!isScreenRoomRoleSet || wasHost != isScreenRoomHost())) {
            isScreenRoomRoleSet = true;
            boolean host = isScreenRoomHost();
            for (SRRoleChangeListener l : new ArrayList<>(srRoleListeners)) l.onScreenRoomRoleChange(host);
        }
        ((CallScreenService) context.getService("callScreen")).onPresenterCountChanged(threadId, presenters);
        // Fires when the list shrinks from more than one user to exactly one while the local user
        // still has a wrapper, for example going from 2 users to 1.
        if (oldUsers.size() > 1 && ch.userList.size() == 1 && me != null) {
            for (ChannelAutoEndingListener l : new ArrayList<>(autoEndingListeners)) l.onChannelNeedEnd();
        }
    }

    @Override
    public void onUserStatus(String threadId, int channelUid, boolean voiceMuted, boolean videoMuted, int networkQuality) {
        // Status for a uid not in userWrappers is ignored.
        ChannelUserWrapper wrapper = mainChannel != null && mainChannel.threadId.equals(threadId) ? userWrappers.get(channelUid) : null;
        if (wrapper == null) return;
        wrapper.userStatus.voiceMuted = voiceMuted;
        wrapper.userStatus.videoMuted = videoMuted;
        wrapper.userStatus.networkQuality = networkQuality;
        for (ChannelChangeListener l : listeners(threadId)) l.onUserStatusDataChanged(wrapper);
        // Reports this user's status to ScreenRoomService only when they are the host of a
        // screening room.
        updateScreenRoomHost(wrapper);
    }

    @Override
    public void onUserStatuses(String threadId, List<UserStatusData> statuses) {
        // Unlike onUserStatus, the batch also sets volume, and listeners hear once with the whole
        // array.
        if (mainChannel == null || !mainChannel.threadId.equals(threadId)) return;
        for (UserStatusData s : statuses) {
            ChannelUserWrapper wrapper = userWrappers.get(s.uid);
            if (wrapper == null) continue;
            wrapper.userStatus.voiceMuted = s.voiceMuted;
            wrapper.userStatus.videoMuted = s.videoMuted;
            wrapper.userStatus.networkQuality = s.networkQuality;
            wrapper.userStatus.volume = s.volume;
        }
        for (ChannelChangeListener l : listeners(threadId)) l.onUserStatusDataChanged(userWrappers);
        // The host is found by scanning all wrappers, since the batch may or may not include them.
        updateScreenRoomHost(getScreenRoomHostUser());
    }

    @Override
    public void onVolumes(String threadId, Map<Integer, Integer> volumeByChannelUid) {
        if (mainChannel == null || !mainChannel.threadId.equals(threadId)) return;
        int total = 0;
        for (Map.Entry<Integer, Integer> e : volumeByChannelUid.entrySet()) {
            ChannelUserWrapper wrapper = userWrappers.get(e.getKey());
            if (wrapper == null) continue;
            wrapper.userStatus.volume = e.getValue();
            // The total is the loudest known user, capped at 255. For example, {5: 120, 9: 300}
            // gives 255, while volumes for unknown uids are skipped before the max.
            total = Math.max(total, e.getValue());
        }
        final int totalVolume = Math.min(255, total);
        for (ChannelChangeListener l : listeners(threadId)) l.onVolumeArraysChanged(userWrappers);
        for (ChannelChangeListener l : listeners(threadId)) l.onTotalVolumeChanged(totalVolume);
        updateScreenRoomHost(getScreenRoomHostUser());
    }

    @Override
    public void onNetwork(String threadId, int quality) {
        if (mainChannel == null || !mainChannel.threadId.equals(threadId)) return;
        // Quality is stored on the local wrapper when one exists, but listeners are told either
        // way.
        ChannelUserWrapper me = getMainChannelLocalUserWrapper();
        if (me != null) me.userStatus.networkQuality = quality;
        for (ChannelChangeListener l : listeners(threadId)) l.onNetworkChanged(quality);
    }

    @Override
    public void onForceQuit(String threadId, int code) {
        if (mainChannel == null || !mainChannel.threadId.equals(threadId)) return;
        // The channel is captured before the clear, so onChannelForceQuit still gets it while
        // getMainSigChannel returns null.
        SignallingChannel ch = mainChannel;
        clearMainChannel();
        for (ChannelChangeListener l : listeners(threadId)) l.onChannelForceQuit(ch, code);
    }

    @Override
    public void onException(String threadId, int code, String message) {
        // Exceptions skip the main-channel check; any thread with registered exception listeners
        // hears them, wrapped in a WsException.
        List<SignallingExceptionListener> list = exceptionListeners.get(threadId);
        if (list == null) return;
        for (SignallingExceptionListener l : new ArrayList<>(list)) l.onRtcException(code, new WsException(message));
    }

    @Override
    public void onMediaReady(String threadId) {
        if (mainChannel == null || !mainChannel.threadId.equals(threadId)) return;
        // Called once the engine reports media ready for the main thread; it passes the main
        // channel.
        for (ChannelChangeListener l : listeners(threadId)) l.onGetAgoraInfo(mainChannel);
    }

    private void updateScreenRoomHost(ChannelUserWrapper wrapper) {
        // Only the host of a type-5 channel reaches ScreenRoomService; other users and channel
        // types are ignored.
        if (mainChannel != null && mainChannel.channelType == 5 && isScreenRoomHost(wrapper)) {
            ((ScreenRoomService) context.getService("screenRoom")).updateHostStatus(wrapper.userStatus);
        }
    }

    // ---- listeners ----

    private List<ChannelChangeListener> listeners(String threadId) {
        List<ChannelChangeListener> list = channelListeners.get(threadId);
        // A copy is returned, so listeners may register or unregister during a callback without
        // disturbing the loop.
        return list == null ? new ArrayList<ChannelChangeListener>() : new ArrayList<>(list);
    }

    public void registerChannelChangeListener(String channelId, ChannelChangeListener listener) {
        // The list is created on the first registration and kept even when it becomes empty;
        // adding the same listener twice has no effect.
        if (!channelListeners.containsKey(channelId)) channelListeners.put(channelId, new ArrayList<ChannelChangeListener>());
        if (!channelListeners.get(channelId).contains(listener)) channelListeners.get(channelId).add(listener);
    }

    public void unRegisterChannelChangeListener(String channelId, ChannelChangeListener listener) {
        if (channelListeners.containsKey(channelId)) channelListeners.get(channelId).remove(listener);
    }

    public void registerRtcExceptionListener(String channelId, SignallingExceptionListener listener) {
        if (!exceptionListeners.containsKey(channelId)) exceptionListeners.put(channelId, new ArrayList<SignallingExceptionListener>());
        if (!exceptionListeners.get(channelId).contains(listener)) exceptionListeners.get(channelId).add(listener);
    }

    public void unRegisterRtcExceptionListener(String channelId, SignallingExceptionListener listener) {
        if (exceptionListeners.containsKey(channelId)) exceptionListeners.get(channelId).remove(listener);
    }

    public void addSRRoleChangeListener(SRRoleChangeListener listener) {
        if (!srRoleListeners.contains(listener)) srRoleListeners.add(listener);
    }

    public void removeSRRoleChangeListener(SRRoleChangeListener listener) {
        srRoleListeners.remove(listener);
    }

    public void addChannelAutoEndingListener(ChannelAutoEndingListener listener) {
        if (!autoEndingListeners.contains(listener)) autoEndingListeners.add(listener);
    }

    public void removeChannelAutoEndingListener(ChannelAutoEndingListener listener) {
        autoEndingListeners.remove(listener);
    }

    // ---- the main channel ----

    public SignallingChannel getMainSigChannel() {
        return mainChannel;
    }

    public SparseArray<ChannelUserWrapper> getMainChannelUserWrapperList() {
        // The same live array that pushes refill in place, so holders see later changes without
        // asking again.
        return userWrappers;
    }

    public ChannelUserWrapper getMainChannelLocalUserWrapper() {
        // Null without a main channel, and null until a push lists the local channel uid.
        return mainChannel == null ? null : userWrappers.get(mainChannel.channelUid);
    }

    public ChannelUserWrapper getScreenRoomHostUser() {
        for (int i = 0; i < userWrappers.size(); i++) {
            // Returns the first host in channel-uid order, or null when no user is host.
            if (isScreenRoomHost(userWrappers.valueAt(i))) return userWrappers.valueAt(i);
        }
        return null;
    }

    public boolean isScreenRoomHost() {
        return isScreenRoomHost(getMainChannelLocalUserWrapper());
    }

    public boolean isScreenRoomHost(ChannelUserWrapper wrapper) {
        return wrapper != null && wrapper.channelUser != null && wrapper.channelUser.isHost;
    }

    public boolean isCurrentOnlyOneInChannel() {
        // False also before the first push has set the user list.
        return mainChannel != null && mainChannel.userList != null && mainChannel.userList.size() == 1;
    }

    /**
     * The private call once had both parties presenting.
     */
    public boolean isPrivateMainChannelFullBefore() {
        return privateMainChannelFullBefore;
    }

    /**
     * The uids the local user muted.
     */
    public Set<String> getMutedUserList() {
        // The live set is returned; callers add and remove uids in it directly, and joins and
        // clears empty it.
        return mutedUserList;
    }

    public void setMainChannelChatThread(ChatThread chatThread) {
        mainChatThread = chatThread;
    }

    public void setIsChannelCreator(boolean creator) {
        channelCreator = creator;
    }

    public void setJoinToolTipShown(String threadId) {
        joinToolTipShown.add(threadId);
    }

    public RtcChatManager getRtcManager() {
        return rtcChatManager;
    }

    // ---- local media ----

    public void toggleLocalVoice() {
        ChannelUserWrapper me = getMainChannelLocalUserWrapper();
        // Without a local wrapper nothing changes, neither the engine flag nor the status.
        if (me == null) return;
        me.userStatus.voiceMuted = !me.userStatus.voiceMuted;
        RtcStandIn.micMuted = me.userStatus.voiceMuted;
        updateMyStatusData();
    }

    public void toggleLocalVideo() {
        ChannelUserWrapper me = getMainChannelLocalUserWrapper();
        if (me == null) return;
        me.userStatus.videoMuted = !me.userStatus.videoMuted;
        RtcStandIn.cameraMuted = me.userStatus.videoMuted;
        updateMyStatusData();
    }

    public void toggleSpeaker() {
        ChannelUserWrapper me = getMainChannelLocalUserWrapper();
        if (me == null) return;
        // Speaker mode only changes the device's audio route; it is not sent through updateStatus,
        // and only listeners are told.
        me.userStatus.speakerMode = !me.userStatus.speakerMode;
        AudioManager audioManager = (AudioManager) context.getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) audioManager.setSpeakerphoneOn(me.userStatus.speakerMode);
        for (ChannelChangeListener l : listeners(mainChannel.threadId)) l.onUserStatusDataChanged(me);
    }

    public void switchCamera() {
        // Only the engine flag flips; no status is sent and no listener is told.
        RtcStandIn.frontCamera = !RtcStandIn.frontCamera;
    }

    /**
     * Stops or resumes sending the camera's video without telling the others (the reported status
     * stays); the local camera runs on.
     */
    public void muteVideoWithoutChangeStatus(boolean mute) {
        RtcStandIn.videoSendMuted = mute;
    }

    public void setCameraLandScape(boolean landscape) {
        RtcStandIn.cameraLandscape = landscape;
    }

    /**
     * Whether the screening room's host streams the played video rather than the camera.
     */
    public void setHostStreamMode(boolean hostStreamMode) {
        RtcStandIn.hostStreamMode = hostStreamMode;
    }

    /**
     * Sends the local user's status to the others and tells the listeners.
     */
    public void updateMyStatusData() {
        ChannelUserWrapper me = getMainChannelLocalUserWrapper();
        if (me == null) return;
        AccountService account = context.getService("account");
        // The others receive the voice and video mute flags; speaker mode and network quality stay
        // local.
        RtcStandIn.updateStatus(account.getUserId(), mainChannel.threadId, me.userStatus.voiceMuted, me.userStatus.videoMuted);
        for (ChannelChangeListener l : listeners(mainChannel.threadId)) l.onUserStatusDataChanged(me);
        updateScreenRoomHost(me);
    }

    // ---- notification and floating window ----

    /**
     * The channel id and the thread JSON the way back to the channel screen carries.
     */
    public void setAttachInfo(String[] attachInfo) {
        this.attachInfo = attachInfo;
    }

    public void setAudioBlurredDrawable(Drawable drawable) {
        audioBlurredDrawable = drawable;
    }

    /**
     * The ongoing-call notification; tapping it reopens the channel screen.
     */
    public void showNotification() {
        // Without a main channel no notification is posted.
        if (mainChannel == null) return;
        Context c = context.getContext();
        NotificationManager manager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8 and later need the channel before notifying; creating it again with the same
        // id only updates it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    c.getString(R.string.rtc_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        int type = mainChannel.channelType;
        // Types 3, 4 and 5 get their own titles; voice and any other type fall back to the voice
        // title.
        int title = type == 3 ? R.string.rtc_ongoing_avatar : type == 4 ? R.string.rtc_ongoing_video
                : type == 5 ? R.string.rtc_ongoing_screen_room : R.string.rtc_ongoing_voice;
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with request code
        // 0, so the notification always reopens the current channel.
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(c, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.sym_action_call)
                .setContentTitle(c.getString(title))
                .setContentText(mainChatThread == null ? null : mainChatThread.title)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(c, 0, screenIntent(),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }

    /**
     * Reopens the channel screen of the main channel as a relaunch.
     */
    private Intent screenIntent() {
        Intent intent = new Intent().setClassName(context.getContext(), SCREEN_CLASS);
        // FLAG_ACTIVITY_NEW_TASK is needed because the intent may start from a notification or
        // from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("id", mainChannel.threadId);
        boolean attached = attachInfo != null && attachInfo.length > 1 && Utils.isEquals(attachInfo[0], mainChannel.threadId);
        // For example, attachInfo {threadId, json} for the main thread passes json as given;
        // otherwise mainChatThread is serialized.
        intent.putExtra("thread", attached && attachInfo[1] != null ? attachInfo[1] : JacksonUtils.writeAsString(mainChatThread));
        intent.putExtra("channel_type", mainChannel.channelType);
        intent.putExtra("__communityId", mainChannel.ndcId);
        intent.putExtra("creator", channelCreator);
        intent.putExtra("relaunch", true);
        return intent;
    }

    public void showAudioFloatingWindow() {
        TextView label = new TextView(context.getContext());
        label.setText(R.string.rtc_ongoing_voice);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(0xFFFFFFFF);
        // Uses the blurred drawable when one was set, otherwise the plain floating background
        // colour.
        label.setBackground(audioBlurredDrawable != null ? audioBlurredDrawable
                : new ColorDrawable(context.getContext().getResources().getColor(R.color.rtc_floating_bg)));
        showFloatingWindow(label, 96, 96);
    }

    /**
     * Shows the first other presenter's video, else the local camera.
     */
    public void showVideoFloatingWindow() {
        View video = null;
        // Scans in channel-uid order and stops at the first view found. A presenter whose view is
        // null, such as one in a voice channel, leaves the search going.
        for (int i = 0; i < userWrappers.size() && video == null; i++) {
            ChannelUserWrapper w = userWrappers.valueAt(i);
            if (w.channelUid != mainChannel.channelUid && w.channelUser.joinRole == 1) video = w.userStatus.view;
        }
        showFloatingWindow(video != null ? video : rtcChatManager.getLocalUserSurfaceView(), 96, 128);
    }

    public void showSRFloatingWindow() {
        View video = ((ScreenRoomService) context.getService("screenRoom")).getGlVideoView();
        // A 160 by 90 dp window, which is 16:9.
        showFloatingWindow(video, 160, 90);
    }

    private void showFloatingWindow(View content, int widthDp, int heightDp) {
        // Without a main channel nothing is shown; any previous window is removed first, so the
        // service holds one at most.
        if (mainChannel == null) return;
        removeFloatingWindow();
        final Context c = context.getContext();
        floatingWindow = new FrameLayout(c);
        floatingWindow.setBackgroundColor(c.getResources().getColor(R.color.rtc_floating_bg));
        if (content != null) {
            // A view can have only one parent, so the content is detached from the channel screen
            // before being moved here.
            if (content.getParent() instanceof ViewGroup) ((ViewGroup) content.getParent()).removeView(content);
            floatingWindow.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // The intent is built now, so tapping the window reopens the channel with the extras
        // current at showing time.
        final Intent back = screenIntent();
        floatingWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                c.startActivity(back);
            }
        });
        // Android 8 and later allow only TYPE_APPLICATION_OVERLAY for overlays, and both types
        // need the draw-over-other-apps permission. FLAG_NOT_FOCUSABLE leaves key input to the app
        // behind.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                (int) Utils.dpToPx(c, widthDp), (int) Utils.dpToPx(c, heightDp),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Sits in the top corner on the end side, which is the right in left-to-right layouts.
        lp.gravity = Gravity.TOP | Gravity.END;
        ((WindowManager) c.getSystemService(Context.WINDOW_SERVICE)).addView(floatingWindow, lp);
        channelShowingMode = 1;
        Log.d(TAG, "floating window for " + mainChannel);
    }

    private void removeFloatingWindow() {
        if (floatingWindow == null) return;
        ((WindowManager) context.getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(floatingWindow);
        // Emptying the removed window frees its content view, so the channel screen can take it
        // back.
        floatingWindow.removeAllViews();
        floatingWindow = null;
    }

    /**
     * Removes the floating window and the notification: the channel shows on its screen again,
     * or is over.
     */
    public void cleaningAttachedWindows() {
        removeFloatingWindow();
        ((NotificationManager) context.getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        // Mode 0 is set even when no window or notification existed.
        channelShowingMode = 0;
    }
}
