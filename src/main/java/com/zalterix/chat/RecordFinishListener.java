package com.zalterix.chat;

import android.net.Uri;

/**
 * Gets a finished voice recording: its file, its duration in milliseconds and its media type (110).
 */
public interface RecordFinishListener {
    void onRecordFinish(Uri audioPath, long duration, int mediaType);
}
