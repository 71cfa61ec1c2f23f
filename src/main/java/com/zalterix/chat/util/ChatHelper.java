package com.zalterix.chat.util;

import android.content.Context;

import com.zalterix.account.AccountService;
import com.zalterix.model.ChatThread;
import com.zalterix.model.User;
import com.zalterix.util.Utils;

/**
 * Chat thread questions that need the signed-in account.
 */
public class ChatHelper {
    private final Context context;

    public ChatHelper(Context context) {
        this.context = context;
    }

    /**
     * The other member of a one-to-one thread, from the thread's member summary; null otherwise.
     */
    public User getPrivateChatTargetUser(ChatThread thread) {
        if (thread == null || thread.type != 0 || thread.membersSummary == null) return null;
        AccountService account = Utils.getNVContext(context).getService("account");
        for (User user : thread.membersSummary) {
            if (user != null && !Utils.isEquals(user.uid, account.getUserId())) return user;
        }
        return null;
    }
}
