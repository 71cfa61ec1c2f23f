/*
 * A text board that mirrors the record panel's state in voice mode. Status callbacks switch
 * between the hint and "release to cancel". While the status is recording, time callbacks show the
 * elapsed time as m:ss. After onBeyondMaxOver, the time also shows the seconds left before
 * MAX_DURATION. onRecordStart resets the text and the near-max flag for each new recording.
 */
package com.zalterix.chat.audio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalterix.amino.R;
import com.zalterix.chat.RecordInfoListener;

import java.util.Locale;

/**
 * The voice board shown in place of the text field in voice mode: it tells what the record panel
 * is doing (the hint, the elapsed time, release to cancel, too short).
 */
public class AudioBoardLayout extends FrameLayout implements RecordInfoListener,
        AudioRecordLayout.OnStatusChangeListener, AudioRecordLayout.OnRecordTimeChangeListener {
    private final TextView text;
    /**
     * The last status from AudioRecordLayout; time updates are shown only while it is
     * STATUS_RECORDING.
     */
    private int status;
    /**
     * Set from onBeyondMaxOver and cleared on each new recording.
     */
    private boolean nearMax;

    public AudioBoardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        text = new TextView(context);
        text.setId(R.id.voice_board_text);
        text.setGravity(Gravity.CENTER);
        text.setText(R.string.record_hint);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onStatusChange(int status) {
        this.status = status;
        // Other statuses, such as recording, leave the text for onRecordTimeChange to write.
        if (status == AudioRecordLayout.STATUS_RELEASE_TO_CANCEL) text.setText(R.string.record_release_to_cancel);
        else if (status == AudioRecordLayout.STATUS_IDLE) text.setText(R.string.record_hint);
    }

    @Override
    public void onRecordTimeChange(long elapsed) {
        if (status == AudioRecordLayout.STATUS_RECORDING) {
            long s = elapsed / 1000;
            // For example, 75400 ms gives s = 75, shown as "1:15".
            String time = String.format(Locale.US, "%d:%02d", s / 60, s % 60);
            // The remaining time is rounded up to whole seconds: with 1500 ms left, (1500 + 999) /
            // 1000 = 2.
            text.setText(nearMax ? getContext().getString(R.string.record_time_left, time,
                    (AudioRecordLayout.MAX_DURATION - elapsed + 999) / 1000) : time);
        }
    }

    @Override
    public void onRecordStart(long mStartTime) {
        // Cleared here so that a new recording does not show the countdown from the previous one.
        nearMax = false;
        text.setText("0:00");
    }

    @Override
    public void onBeyondMaxOver() {
        nearMax = true;
    }

    @Override
    public void onBeyondMaxDuration() {
    }

    @Override
    public void onMessageTooShort() {
        // Stays until the next status change or recording start rewrites it.
        text.setText(R.string.record_too_short);
    }

    @Override
    public void onRecordCancel() {
    }

    @Override
    public void onRecordEnd() {
    }
}
