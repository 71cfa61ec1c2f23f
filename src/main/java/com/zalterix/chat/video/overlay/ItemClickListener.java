package com.zalterix.chat.video.overlay;

/**
 * Clicks on an item of a picker strip.
 */
public interface ItemClickListener<T> {
    void onItemClick(T item);

    void onItemLongClick(T item);
}
