/*
 * The callbacks a channel's events reach. Membership comes in two forms: ChannelUser collections
 * from signalling, and ChannelUserWrapper entries in SparseArrays keyed by int. Other callbacks
 * carry per-user status, volumes, network quality, role changes, local mutes and errors.
 */
package com.zalterix.chat.video;

import android.util.SparseArray;

import com.zalterix.chat.rtc.ChannelUserWrapper;
import com.zalterix.chat.signalling.ChannelUser;
import com.zalterix.chat.signalling.SignallingChannel;

import java.util.Collection;
import java.util.Set;

/**
 * The events of a channel, registered per thread id with RtcService.
 */
public interface ChannelChangeListener {
    void onJoinChannel(SignallingChannel channel);

    void onLeaveChannel(SignallingChannel channel);

    void onChannelStatusChange(SignallingChannel channel);

    /**
     * Both the old and the new lists are passed, so implementers can work out who joined or left.
     */
    void onChannelUserListChanged(SignallingChannel channel, Collection<ChannelUser> oldUserList, Collection<ChannelUser> newUserList);

    void onChannelForceQuit(SignallingChannel channel, int exitCode);

    void onUserJoined(SignallingChannel channel, ChannelUser channelUser);

    /**
     * Carries the whole wrapper list.
     */
    void onUserWrapperListChanged(SparseArray<ChannelUserWrapper> userWrapperList);

    void onUserStatusDataChanged(ChannelUserWrapper userWrapper);

    /**
     * Carries several changed wrappers at once. The overload above carries one.
     */
    void onUserStatusDataChanged(SparseArray<ChannelUserWrapper> userWrapperList);

    /**
     * Ids of the users the local user has muted locally.
     */
    void onLocalMuteUserListChanged(Set<String> userList);

    /**
     * 0 good, 1 bad, 2 broken, 3 not stable.
     */
    void onNetworkChanged(int networkQuality);

    /**
     * 0..255.
     */
    void onTotalVolumeChanged(int totalVolume);

    /**
     * newChannelUser holds the user's new joinRole.
     */
    void onUserRoleChanged(SignallingChannel channel, ChannelUser newChannelUser);

    void onVolumeArraysChanged(SparseArray<ChannelUserWrapper> audioVolumeInfo);

    /**
     * The media engine's session for the channel is ready.
     */
    void onGetAgoraInfo(SignallingChannel channel);

    void onError(int errCode, String errMsg);
}
