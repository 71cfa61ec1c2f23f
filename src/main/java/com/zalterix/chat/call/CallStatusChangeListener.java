/*
 * Receives each new call status that CallScreenService sets.
 */
package com.zalterix.chat.call;

public interface CallStatusChangeListener {
    void onCallStatusChanged(int newStatus);
}
