package com.zalterix.chat;

/**
 * Hears the steps of a voice recording.
 */
public interface RecordInfoListener {
    void onRecordStart(long mStartTime);

    /**
     * The recording has entered its last seconds before the maximum duration.
     */
    void onBeyondMaxOver();

    /**
     * The maximum duration is reached; the recording is finished.
     */
    void onBeyondMaxDuration();

    void onMessageTooShort();

    void onRecordCancel();

    void onRecordEnd();
}
