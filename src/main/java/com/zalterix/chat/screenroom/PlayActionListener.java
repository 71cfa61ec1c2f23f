package com.zalterix.chat.screenroom;

/**
 * The play/pause control of the screening room's player was used.
 */
public interface PlayActionListener {
    void onPlayAction(boolean play);
}
