package com.zalterix.video.model;

/**
 * The result of a channel action: success, or the error that stopped it.
 */
public class ChannelActionResult {
    public boolean isSuccess;
    public ChannelActionError error;

    public ChannelActionResult(boolean isSuccess, ChannelActionError error) {
        this.isSuccess = isSuccess;
        this.error = error;
    }
}
