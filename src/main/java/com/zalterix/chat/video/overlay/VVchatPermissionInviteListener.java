package com.zalterix.chat.video.overlay;

/**
 * The organizer invited the local user to present.
 */
public interface VVchatPermissionInviteListener {
    void onInvited();
}
