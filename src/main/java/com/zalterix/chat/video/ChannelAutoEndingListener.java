/*
 * A callback with one method, called when a channel is to be ended.
 */
package com.zalterix.chat.video;

public interface ChannelAutoEndingListener {
    void onChannelNeedEnd();
}
