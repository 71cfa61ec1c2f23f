/*
 * The child views are looked up in onFinishInflate, so every other method depends on inflation
 * having finished. Role and the listeners come from outside through the setup methods.
 * RtcDataUpdateHandler events are passed on to the participants list, and the host is also picked
 * out of them for the host label. A tap on the player reads the role at tap time: it toggles
 * playback for the host and briefly shows the viewer controls otherwise.
 */
package com.zalterix.chat.screenroom.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

import com.zalterix.amino.R;
import com.zalterix.chat.rtc.ChannelUserWrapper;
import com.zalterix.chat.screenroom.PlayActionListener;
import com.zalterix.chat.screenroom.VideoButtonClickListener;
import com.zalterix.chat.signalling.SignallingChannel;
import com.zalterix.chat.video.layout.RtcDataUpdateHandler;
import com.zalterix.model.ChatThread;

import java.util.Set;

/**
 * The screening room: the player (video_player_view) with the host's controls (video_controller)
 * or the viewers' (viewer_video_controller), the host (hostItem) and the other presenters
 * (participantsListLayout). A tap on the player pauses or plays for the host and shows the
 * controls for a viewer.
 */
public class ScreenRoomMainLayout extends FrameLayout implements RtcDataUpdateHandler {
    /**
     * Set in onFinishInflate; null until then.
     */
    public SRParticipantsListLayout participantsListLayout;
    public SRHostItemView hostItem;
    private SRVideoController hostController;
    private SRVideoController viewerController;
    private PlayActionListener videoPlayListener;
    /**
     * Defaults to 0, so taps act as a viewer's until setupRoomRole is called.
     */
    private int role;

    public ScreenRoomMainLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        participantsListLayout = findViewById(R.id.sr_participants);
        hostItem = findViewById(R.id.sr_host);
        hostController = findViewById(R.id.video_controller);
        viewerController = findViewById(R.id.viewer_video_controller);
        findViewById(R.id.video_player_view).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (role == 1) {
                    // Flips the host controller's play state and reports the new value to
                    // videoPlayListener, the same way the play button does for its own listener.
                    hostController.setPlaying(!hostController.isPlaying());
                    if (videoPlayListener != null) videoPlayListener.onPlayAction(hostController.isPlaying());
                } else {
                    // A viewer's tap shows the viewer controls for 3 s.
                    viewerController.showAndAutoHide();
                }
            }
        });
    }

    public void setLandscape(boolean landscape) {
        // Only the host controller gets the landscape title.
        hostController.setLandScape(landscape);
    }

    /**
     * 1 host, 0 viewer.
     */
    public void setupRoomRole(int role) {
        this.role = role;
        // For a viewer, the viewer controller's visibility is left to its tap-and-auto-hide cycle.
        hostController.setVisibility(role == 1 ? VISIBLE : GONE);
        if (role == 1) viewerController.setVisibility(GONE);
    }

    public void setupRoomPermission(int permissionAction) {
        participantsListLayout.setPermissionAction(permissionAction);
    }

    public void updateHostMuteStatus(boolean muted) {
        hostItem.setMuted(muted);
    }

    /**
     * The host's mic level, 0..4.
     */
    public void updateHostVolumeLevel(int level) {
        hostItem.setVolumeLevel(level);
    }

    public void setVideoButtonClickListener(VideoButtonClickListener listener) {
        // Only the host controller receives the listener.
        hostController.setVideoButtonClickListener(listener);
    }

    public void setUpVideoPlayListener(PlayActionListener listener) {
        this.videoPlayListener = listener;
    }

    public void setParticipantItemClickListener(SRParticipantsListLayout.ParticipantItemClickListener listener) {
        participantsListLayout.setParticipantItemClickListener(listener);
    }

    public void onThreadChanged(ChatThread thread) {
        hostController.setChatThread(thread);
        viewerController.setChatThread(thread);
    }

    private void updateHost(SparseArray<ChannelUserWrapper> users) {
        // The first user flagged as host wins; a null list changes nothing.
        for (int i = 0; users != null && i < users.size(); i++) {
            ChannelUserWrapper w = users.valueAt(i);
            if (w.channelUser != null && w.channelUser.isHost) {
                hostItem.setHost(w);
                return;
            }
        }
    }

    @Override
    public void notifyUserWrapperListChanged(SignallingChannel channel, SparseArray<ChannelUserWrapper> userWrapperList) {
        // Clearing first hides the host label when the new list has no host; the old mute state is
        // kept.
        hostItem.setHost(null);
        updateHost(userWrapperList);
        participantsListLayout.notifyUserWrapperListChanged(channel, userWrapperList);
    }

    @Override
    public void notifyLocalMuteUserListChanged(Set<String> userList) {
        participantsListLayout.notifyLocalMuteUserListChanged(userList);
    }

    @Override
    public void notifyUserDataChanged(SignallingChannel channel, ChannelUserWrapper userWrapper) {
        // Only the host's updates touch the label, while the participants list gets every update.
        if (userWrapper != null && userWrapper.channelUser != null && userWrapper.channelUser.isHost) {
            hostItem.setHost(userWrapper);
        }
        participantsListLayout.notifyUserDataChanged(channel, userWrapper);
    }

    @Override
    public void notifyUserDataListChanged(SignallingChannel channel, SparseArray<ChannelUserWrapper> userWrapperList) {
        // Unlike notifyUserWrapperListChanged, the host is not cleared first, so a list without a
        // host leaves the previous one shown.
        updateHost(userWrapperList);
        participantsListLayout.notifyUserDataListChanged(channel, userWrapperList);
    }

    @Override
    public void onVolumeArraysChanged(SparseArray<ChannelUserWrapper> audioVolumeInfo) {
        // Volume levels go only to the participants list; the host's level arrives through
        // updateHostVolumeLevel.
        participantsListLayout.onVolumeArraysChanged(audioVolumeInfo);
    }
}
