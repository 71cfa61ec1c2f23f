package com.zalterix.util;

import com.zalterix.model.ChatThread;

public class LiveLayerUtils {

    /**
     * Presence is reported only for a thread in normal status (not disabled, status 0).
     */
    public static boolean isStatusOk(ChatThread thread) {
        return thread != null && thread.status() == 0;
    }
}
