package com.zalterix.chat.video.layout;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The voice channel's participants: one row each with name, mic and speaking state.
 */
public class VoiceParticipantLayout extends RtcBaseLayout {

    public VoiceParticipantLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
