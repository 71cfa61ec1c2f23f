/*
 * Holds the thread from a thread response; object() returns that field.
 */
package com.zalterix.chat;

import com.zalterix.model.ChatThread;
import com.zalterix.model.api.ApiResponse;

/**
 * The answer to GET /chat/thread/{id}.
 */
public class ThreadResponse extends ApiResponse {
    public ChatThread thread;

    public ChatThread object() {
        return thread;
    }
}
