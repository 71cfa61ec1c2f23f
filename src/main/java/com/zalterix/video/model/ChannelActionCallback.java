package com.zalterix.video.model;

/**
 * The answer to a channel action (leaving, asking to present).
 */
public interface ChannelActionCallback<T> {
    void call(T obj);
}
