package com.zalterix.chat.post;

import com.zalterix.model.ChatThread;

/**
 * A bulletin being written for a thread: the thread's id and title, and the bulletin's text.
 */
public class ThreadPost {
    public String threadId;
    public String title;
    public String content;

    public ThreadPost() {
    }

    public ThreadPost(ChatThread thread) {
        if (thread != null) {
            threadId = thread.threadId;
            title = thread.title;
        }
    }
}
