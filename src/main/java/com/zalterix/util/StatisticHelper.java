package com.zalterix.util;

import com.zalterix.model.ChatThread;

/**
 * Labels used in statistics events.
 */
public class StatisticHelper {

    /**
     * The "Type" label of a thread: 1-1, Group, Public or Others; the fallback when there is no thread.
     */
    public static String getChatThreadType(ChatThread thread, String fallback) {
        if (thread == null) return fallback;
        switch (thread.type) {
            case 0: return "1-1";
            case 1: return "Group";
            case 2: return "Public";
            default: return "Others";
        }
    }
}
