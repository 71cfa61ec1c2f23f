package com.zalterix.chat.video.layout;

import android.util.SparseArray;

import com.zalterix.chat.rtc.ChannelUserWrapper;
import com.zalterix.chat.signalling.SignallingChannel;

import java.util.Set;

/**
 * A view that shows a channel's users and takes their changes (users keyed by channel uid).
 */
public interface RtcDataUpdateHandler {
    void notifyUserWrapperListChanged(SignallingChannel channel, SparseArray<ChannelUserWrapper> userWrapperList);

    /**
     * The ids of the users the local user muted.
     */
    void notifyLocalMuteUserListChanged(Set<String> userList);

    void notifyUserDataChanged(SignallingChannel channel, ChannelUserWrapper userWrapper);

    void notifyUserDataListChanged(SignallingChannel channel, SparseArray<ChannelUserWrapper> userWrapperList);

    void onVolumeArraysChanged(SparseArray<ChannelUserWrapper> audioVolumeInfo);
}
