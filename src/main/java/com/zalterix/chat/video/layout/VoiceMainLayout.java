package com.zalterix.chat.video.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.zalterix.model.User;
import com.zalterix.util.ViewUtils;

/**
 * The main area of a call: while the local user's private call is not answered (status other than
 * 2) its VoiceCallingLayout child shows whom it calls, otherwise its other children (the
 * participants) show.
 */
public class VoiceMainLayout extends FrameLayout {

    public VoiceMainLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void updateViews(boolean isPrivateCallLauncher, User target, int curStatus) {
        updateViews(isPrivateCallLauncher, target, curStatus, false);
    }

    public void updateViews(boolean isPrivateCallLauncher, User target, int curStatus, boolean withAnimation) {
        boolean calling = isPrivateCallLauncher && curStatus != 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean show = child instanceof VoiceCallingLayout ? calling : !calling;
            if (child instanceof VoiceCallingLayout) {
                ((VoiceCallingLayout) child).setTarget(target);
                ((VoiceCallingLayout) child).updateStatus(curStatus);
            }
            if (withAnimation && show != (child.getVisibility() == VISIBLE)) {
                if (show) ViewUtils.fadeShow(child);
                else ViewUtils.fadeHide(child);
            } else {
                child.setVisibility(show ? VISIBLE : GONE);
            }
        }
    }
}
