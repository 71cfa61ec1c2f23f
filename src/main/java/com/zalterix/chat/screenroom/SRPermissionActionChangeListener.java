/*
 * Receives the thread's new screening-room permission action whenever it actually changes.
 */
package com.zalterix.chat.screenroom;

public interface SRPermissionActionChangeListener {
    void onThreadActionChanged(int curAction);
}
