/*
 * Each setter stores one part of the label's state and calls update(), which rebuilds the whole
 * text and visibility from the stored name, mute flag and level. setHostOnTop moves the label
 * inside its FrameLayout parent by changing its gravity.
 */
package com.zalterix.chat.screenroom.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalterix.amino.R;
import com.zalterix.chat.rtc.ChannelUserWrapper;

/**
 * The screening room's host: name, mic state and mic level (0..4). On top it sits over the video's
 * top end; otherwise at its top start.
 */
public class SRHostItemView extends TextView {
    private String name;
    private boolean muted;
    private int volumeLevel;

    public SRHostItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHost(ChannelUserWrapper host) {
        // No host or no profile clears the name, which hides the view.
        name = host == null || host.channelUser.userProfile == null ? null : host.channelUser.userProfile.nickname();
        // Without a status object the previous mute state is kept.
        if (host != null && host.userStatus != null) muted = host.userStatus.isVoiceMuted();
        update();
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        update();
    }

    public void setVolumeLevel(int level) {
        this.volumeLevel = level;
        update();
    }

    public void setHostOnTop(boolean onTop) {
        // The cast requires the parent to be a FrameLayout.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        lp.gravity = Gravity.TOP | (onTop ? Gravity.END : Gravity.START);
        setLayoutParams(lp);
        if (onTop) bringToFront();
    }

    private void update() {
        // The text is still rebuilt while hidden, so it is current when a name arrives.
        setVisibility(name == null ? GONE : VISIBLE);
        StringBuilder sb = new StringBuilder(getContext().getString(R.string.rtc_host, name));
        if (muted) {
            sb.append(" · ").append(getContext().getString(R.string.rtc_mic_off));
        } else {
            // Level 3 appends " |||"; a muted host shows the mic-off text instead of bars,
            // whatever the level.
            for (int i = 0; i < volumeLevel; i++) sb.append(i == 0 ? " " : "").append('|');
        }
        setText(sb);
    }
}
