package com.zalterix.chat.video.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.zalterix.amino.R;

/**
 * The audience's button for joining a channel as a presenter: its text names the voice or video
 * variant, or tells that a join is under way; it looks disabled while joining is not allowed.
 */
public class AvChatJoinButton extends AppCompatTextView {
    private boolean video;
    private boolean joining;

    public AvChatJoinButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateText();
    }

    public boolean isJoinButtonStatusEnabled() {
        return isEnabled();
    }

    public void updateIndicator(boolean isVideo) {
        video = isVideo;
        updateText();
    }

    public void changeJoinButtonEnableStatus(boolean enabled) {
        setEnabled(enabled);
    }

    public void updateJoinStatus(boolean joining) {
        this.joining = joining;
        updateText();
    }

    private void updateText() {
        setText(joining ? R.string.rtc_joining : video ? R.string.rtc_join_video : R.string.rtc_join_voice);
    }
}
