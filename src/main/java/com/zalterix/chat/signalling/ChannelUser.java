package com.zalterix.chat.signalling;

import com.zalterix.model.User;

/**
 * A user in a channel: the profile, the channel uid, the role (0 none, 1 presenter, 2 audience)
 * and whether the user hosts the screening room.
 */
public class ChannelUser {
    public User userProfile;
    public int channelUid;
    public int joinRole;
    public boolean isHost;

    @Override
    public String toString() {
        return "ChannelUser{uid=" + (userProfile == null ? null : userProfile.uid) + ", channelUid=" + channelUid
                + ", joinRole=" + joinRole + ", isHost=" + isHost + "}";
    }
}
