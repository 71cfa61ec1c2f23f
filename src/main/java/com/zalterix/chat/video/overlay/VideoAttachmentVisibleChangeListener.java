package com.zalterix.chat.video.overlay;

/**
 * An overlay panel ("chatInput", "chatBeauty") showed or hid one of its attached views.
 */
public interface VideoAttachmentVisibleChangeListener {
    void onVisibleChanged(String key, boolean visible);
}
