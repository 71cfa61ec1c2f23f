package com.zalterix.chat.screenroom.playlist;

/**
 * A video in the screening room's playlist; duration in ms.
 */
public class PlayListItem {
    public String title;
    public String url;
    public long duration;

    public PlayListItem() {
    }

    public PlayListItem(String title, String url, long duration) {
        this.title = title;
        this.url = url;
        this.duration = duration;
    }
}
