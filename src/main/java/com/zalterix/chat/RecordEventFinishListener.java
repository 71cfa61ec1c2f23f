package com.zalterix.chat;

/**
 * Told when a recording is over, whether it was sent, too short or cancelled.
 */
public interface RecordEventFinishListener {
    void onRecordEnd();
}
