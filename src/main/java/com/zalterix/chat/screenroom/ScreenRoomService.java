package com.zalterix.chat.screenroom;

import com.zalterix.app.NVContext;
import com.zalterix.chat.rtc.ChannelUserWrapper;
import com.zalterix.chat.rtc.RtcService;
import com.zalterix.chat.screenroom.playlist.PlayListItem;
import com.zalterix.chat.screenroom.widgets.GLVideoView;
import com.zalterix.model.ChatThread;
import com.zalterix.util.JacksonUtils;
import com.zalterix.video.ui.UserStatusData;

import java.util.ArrayList;
import java.util.List;

import stubs.VideoPlayerStandIn;

/**
 * The screening room (watching videos together): its permission action from the thread
 * (extensions "screeningRoomPermission.action"; 2: participants join with their video off, 3: a
 * report on a participant carries their video frame), the host's mic and status, the playlist
 * and the playback on the player, and the video surface kept across screens.
 */
public class ScreenRoomService implements PlayActionListener, OnSeekPositionChangedListener, VideoPlayerStandIn.Listener {
    /**
     * The mode chosen to join as participant: 1 video, 2 voice.
     */
    public int participantOption;
    public boolean isEchoHintShowed;

    private final List<SRPermissionActionChangeListener> permissionListeners = new ArrayList<>();
    private final List<SRHostStatusListener> hostStatusListeners = new ArrayList<>();
    private final List<PlayListChangeListener> playListListeners = new ArrayList<>();
    private final List<SRHostLoadingListener> hostLoadingListeners = new ArrayList<>();
    private final List<PlayListItem> playList = new ArrayList<>();
    private final VideoPlayerStandIn player = new VideoPlayerStandIn(this);
    private final NVContext context;

    private int defaultPermission;
    private int permissionAction;
    private boolean srHostMuted;
    private boolean currentUserSeeked;
    private GLVideoView glVideoView;

    public ScreenRoomService(NVContext context) {
        this.context = context;
    }

    public void setMainChannelChatThread(ChatThread chatThread, int defaultPermission) {
        this.defaultPermission = defaultPermission;
        updateChatThreadInfo(chatThread);
    }

    /**
     * Reads the permission action of the thread again and tells the listeners when it changed.
     */
    public void updateChatThreadInfo(ChatThread chatThread) {
        int action = chatThread == null ? defaultPermission
                : JacksonUtils.nodePath(chatThread.extensions, "screeningRoomPermission.action") == null ? defaultPermission
                : JacksonUtils.nodePath(chatThread.extensions, "screeningRoomPermission.action").asInt();
        if (action == permissionAction) return;
        permissionAction = action;
        for (SRPermissionActionChangeListener listener : new ArrayList<>(permissionListeners)) {
            listener.onThreadActionChanged(action);
        }
    }

    public int getPermissionAction() {
        return permissionAction;
    }

    public void addSRPermissionListener(SRPermissionActionChangeListener listener) {
        if (!permissionListeners.contains(listener)) permissionListeners.add(listener);
    }

    public void removeSRPermissionListener(SRPermissionActionChangeListener listener) {
        permissionListeners.remove(listener);
    }

    public void addSRHostStatusListener(SRHostStatusListener listener) {
        if (!hostStatusListeners.contains(listener)) hostStatusListeners.add(listener);
    }

    public void removeSRHostStatusListener(SRHostStatusListener listener) {
        hostStatusListeners.remove(listener);
    }

    // ---- the host's mic ----

    /**
     * The local host mutes or unmutes the mic: the local user's voice on the RTC service, which
     * tells the host's status back here.
     */
    public void toggleHostMic() {
        ((RtcService) context.getService("rtc")).toggleLocalVoice();
    }

    public boolean getLocalMicMuted() {
        ChannelUserWrapper me = ((RtcService) context.getService("rtc")).getMainChannelLocalUserWrapper();
        return me != null && me.userStatus.isVoiceMuted();
    }

    public boolean isSrHostMuted() {
        return srHostMuted;
    }

    /**
     * The host's status or volume (0..255) changed.
     */
    public void updateHostStatus(UserStatusData status) {
        setHostMuted(status.isVoiceMuted());
        for (SRHostStatusListener listener : new ArrayList<>(hostStatusListeners)) {
            listener.onHostMicIndicatorLevelChanged(status.volume / 255f);
        }
    }

    private void setHostMuted(boolean muted) {
        if (muted == srHostMuted) return;
        srHostMuted = muted;
        for (SRHostStatusListener listener : new ArrayList<>(hostStatusListeners)) {
            listener.onHostMutedChanged(muted);
        }
    }

    // ---- the video surface, the playlist and the playback ----

    public GLVideoView getGlVideoView() {
        return glVideoView;
    }

    public void setGlVideoView(GLVideoView glVideoView) {
        this.glVideoView = glVideoView;
    }

    public List<PlayListItem> getPlayList() {
        return playList;
    }

    public void addPlayListChangeListener(PlayListChangeListener listener) {
        if (!playListListeners.contains(listener)) playListListeners.add(listener);
    }

    public void addSRHostLoadingListener(SRHostLoadingListener listener) {
        if (!hostLoadingListeners.contains(listener)) hostLoadingListeners.add(listener);
    }

    public void removePlayListChangeListener(PlayListChangeListener listener) {
        playListListeners.remove(listener);
    }

    public void removeSRHostLoadingListener(SRHostLoadingListener listener) {
        hostLoadingListeners.remove(listener);
    }

    public void addToPlayList(PlayListItem item) {
        playList.add(item);
        for (PlayListChangeListener listener : new ArrayList<>(playListListeners)) {
            listener.onPlayListChanged(playList);
        }
    }

    /**
     * Opens the video on the player and plays it once loaded.
     */
    public void playVideo(PlayListItem item) {
        currentUserSeeked = false;
        player.open(item.url, item.duration);
        player.play();
    }

    public boolean isPlaying() {
        return player.playing;
    }

    public boolean isBuffering() {
        return player.buffering;
    }

    public boolean isCurrentUserSeeked() {
        return currentUserSeeked;
    }

    @Override
    public void onPlayAction(boolean play) {
        if (play) player.play();
        else player.pause();
    }

    @Override
    public void onSeekPositionChanged(float position) {
        currentUserSeeked = true;
        player.seekTo((long) (position * player.duration));
    }

    @Override
    public void onPlayerStateChanged() {
        notifyVideoPlayChanged();
    }

    /**
     * Tells the listeners the playback's progress and whether it is buffering.
     */
    public void notifyVideoPlayChanged() {
        for (SRHostStatusListener listener : new ArrayList<>(hostStatusListeners)) {
            listener.onHostVideoProgress(player.getProgress());
        }
        for (SRHostLoadingListener listener : new ArrayList<>(hostLoadingListeners)) {
            listener.onHostLoading(player.buffering);
        }
    }
}
