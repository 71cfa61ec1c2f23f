package com.zalterix.chat.video.layout;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The main area of a video or avatar call; it switches between the call and the participants as
 * VoiceMainLayout does.
 */
public class VideoMainLayout extends VoiceMainLayout {

    public VideoMainLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
