/*
 * Adds a centred state label over its children at construction. setGlVideoView then places the GL
 * video view under the other children. onBuffering and onUserSeeked only record a flag each, and
 * update() derives the label's visibility and text from both flags.
 */
package com.zalterix.chat.screenroom.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalterix.amino.R;
import com.zalterix.util.ViewUtils;

/**
 * The screening room's player area: it hosts the GL video view (in its gl_video_container child,
 * else in itself) and notes buffering and the local user's seeking over it.
 */
public class VideoPlayView extends FrameLayout {
    private final TextView state;
    private boolean buffering;
    private boolean seeked;

    public VideoPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        state = new TextView(context);
        state.setTextColor(getResources().getColor(R.color.rtc_text));
        state.setVisibility(GONE);
        addView(state, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setGlVideoView(GLVideoView glVideoView) {
        View container = findViewById(R.id.gl_video_container);
        // With no gl_video_container child, or one that is not a ViewGroup, the video goes
        // straight into this layout.
        ViewGroup parent = container instanceof ViewGroup ? (ViewGroup) container : this;
        // A repeat call with the same parent leaves the view where it is instead of detaching and
        // re-adding it.
        if (glVideoView.getParent() != parent) {
            ViewUtils.removeFromParent(glVideoView);
            // Index 0 draws the video beneath the label and every other child.
            parent.addView(glVideoView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public void onBuffering(boolean buffering) {
        this.buffering = buffering;
        update();
    }

    public void onUserSeeked(boolean seeked) {
        this.seeked = seeked;
        update();
    }

    private void update() {
        state.setVisibility(buffering || seeked ? VISIBLE : GONE);
        // Buffering outranks seeking. With both flags true the label reads buffering. The text is
        // set even while the label is hidden.
        state.setText(buffering ? R.string.rtc_buffering : R.string.rtc_seeking);
        // Keeps the label above children added later.
        state.bringToFront();
    }
}
