package com.zalterix.video.model;

/**
 * Why a channel action failed.
 */
public enum ChannelActionError {
    /**
     * The channel already holds as many presenters as it may.
     */
    ERROR_REQUEST_TO_BE_PRESENTER
}
