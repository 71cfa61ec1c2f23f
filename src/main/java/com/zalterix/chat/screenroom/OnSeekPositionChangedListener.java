package com.zalterix.chat.screenroom;

/**
 * The user moved the player's seek bar to a position of 0..1.
 */
public interface OnSeekPositionChangedListener {
    void onSeekPositionChanged(float position);
}
