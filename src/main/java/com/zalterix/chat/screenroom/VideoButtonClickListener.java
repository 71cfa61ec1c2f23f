/*
 * Callbacks that the player controls fire for their playlist, minimize and close buttons.
 */
package com.zalterix.chat.screenroom;

public interface VideoButtonClickListener {
    void openPlaylist();

    void mini();

    void close();
}
