package com.zalterix.chat.video.overlay;

/**
 * Told when a part of the channel's chat page (the input "chatInput", the beauty panel
 * "chatBeauty") shows or hides.
 */
public interface VideoAttachmentVisibleChangeListener {
    void onVisibleChanged(String key, boolean visible);
}
