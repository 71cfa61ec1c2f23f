package com.zalterix.chat.screenroom;

/**
 * The host's player started or stopped buffering.
 */
public interface SRHostLoadingListener {
    void onHostLoading(boolean loading);
}
