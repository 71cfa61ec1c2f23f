package com.zalterix.chat.video.view;

import android.content.Context;

import com.zalterix.chat.util.ChatService;
import com.zalterix.chat.signalling.ChannelUser;
import com.zalterix.model.ChatMessage;
import com.zalterix.model.ChatThread;

import java.util.Collection;
import java.util.Date;

/**
 * Private calls: a channel other than a screening room in a one-to-one thread. Call messages are
 * chat messages of types 52..59 (the outcome of a voice, avatar or video call).
 */
public class VoiceCallHelper {

    public VoiceCallHelper(Context context) {
    }

    public boolean isPrivateCall(ChatThread thread, int channelType) {
        return thread != null && thread.type == 0 && channelType != 5;
    }

    /**
     * The users with joinRole 1; 0 for null.
     */
    public int getPresenterCount(Collection<ChannelUser> userList) {
        int count = 0;
        if (userList != null) {
            for (ChannelUser user : userList) {
                if (user != null && user.joinRole == 1) count++;
            }
        }
        return count;
    }

    /**
     * A new call message of the type for the thread; the author is left to the sender.
     */
    public ChatMessage getCallChatMessage(String threadId, int type) {
        ChatMessage message = new ChatMessage();
        message.threadId = threadId;
        message.type = type;
        message.clientRefId = ChatService.generateClientRefId();
        message.createdTime = new Date();
        return message;
    }
}
