package com.zalterix.chat.rtc;

import com.zalterix.chat.signalling.ChannelUser;
import com.zalterix.video.ui.UserStatusData;

/**
 * A channel user with its media side: the channel uid, the status data (mute, speaker, volume,
 * network) and the connection status (0 = media connected, 1 = still connecting).
 */
public class ChannelUserWrapper {
    public ChannelUser channelUser;
    public int channelUid;
    public UserStatusData userStatus;
    public int status;

    public ChannelUserWrapper(ChannelUser channelUser, int channelUid, UserStatusData userStatus) {
        this.channelUser = channelUser;
        this.channelUid = channelUid;
        this.userStatus = userStatus;
    }

    @Override
    public String toString() {
        return "ChannelUserWrapper{channelUid=" + channelUid + ", status=" + status + ", user=" + channelUser
                + ", userStatus=" + userStatus + "}";
    }
}
