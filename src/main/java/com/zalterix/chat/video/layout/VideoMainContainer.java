package com.zalterix.chat.video.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Holds the video participants. In beauty mode the local user's tile shows alone, so the filters
 * can be judged on it; the next touch on the container ends it.
 */
public class VideoMainContainer extends FrameLayout {
    private boolean beautyMode;

    public VideoMainContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enterBeautyMode() {
        setBeautyMode(true);
    }

    private void setBeautyMode(boolean beautyMode) {
        this.beautyMode = beautyMode;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof VideoParticipantLayout) {
                ((VideoParticipantLayout) getChildAt(i)).setLocalOnly(beautyMode);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (beautyMode && ev.getAction() == MotionEvent.ACTION_DOWN) {
            setBeautyMode(false);
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
