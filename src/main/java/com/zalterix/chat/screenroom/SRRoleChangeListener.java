/*
 * Receives whether the user's screening-room role is now the host.
 */
package com.zalterix.chat.screenroom;

public interface SRRoleChangeListener {
    void onScreenRoomRoleChange(boolean isHost);
}
