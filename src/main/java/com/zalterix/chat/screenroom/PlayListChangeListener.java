/*
 * Receives the whole playlist after each change, not just the added item.
 */
package com.zalterix.chat.screenroom;

import com.zalterix.chat.screenroom.playlist.PlayListItem;

import java.util.List;

public interface PlayListChangeListener {
    void onPlayListChanged(List<PlayListItem> playList);
}
