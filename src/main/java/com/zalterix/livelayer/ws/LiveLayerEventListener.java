package com.zalterix.livelayer.ws;

import com.zalterix.model.User;

import java.util.List;

/**
 * Hears a live-layer topic: users joined it (started the activity the topic names) or left it.
 * memberCount is how many users the topic holds now.
 */
public interface LiveLayerEventListener {
    void onUserJoined(String topic, List<User> users, int memberCount);

    void onUserLeft(String topic, List<User> users, int memberCount);
}
