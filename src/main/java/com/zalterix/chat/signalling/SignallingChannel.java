package com.zalterix.chat.signalling;

import java.util.ArrayList;
import java.util.List;

/**
 * One live channel of a chat thread as the signalling server reports it: its type (1 voice,
 * 3 avatar, 4 video, 5 screening room, 0 unknown), the local user's role (0 none, 1 presenter,
 * 2 audience) and channel uid, and the users in it.
 */
public class SignallingChannel {
    public int ndcId;
    public String threadId;
    public int channelType;
    public int joinRole;
    public int channelUid;
    public List<ChannelUser> userList = new ArrayList<>();

    @Override
    public String toString() {
        return "SignallingChannel{threadId=" + threadId + ", ndcId=" + ndcId + ", channelType=" + channelType
                + ", joinRole=" + joinRole + ", channelUid=" + channelUid
                + ", users=" + (userList == null ? 0 : userList.size()) + "}";
    }
}
