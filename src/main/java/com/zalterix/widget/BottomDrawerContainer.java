package com.zalterix.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A drawer over the screen whose content sits at its bottom. dismissView, or a tap that no content
 * view takes (outside the drawer), slides it down and then tells the DismissListener.
 */
public class BottomDrawerContainer extends FrameLayout {

    public interface DismissListener {
        void onDismiss();
    }

    private DismissListener dismissListener;
    private boolean dismissing;

    public BottomDrawerContainer(Context context) {
        super(context);
    }

    public BottomDrawerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDismissListener(DismissListener listener) {
        dismissListener = listener;
    }

    public void dismissView() {
        if (dismissing) {
            return;
        }
        dismissing = true;
        animate().translationY(getHeight()).setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animate().setListener(null);
                dismissing = false;
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            dismissView();
        }
        return true;
    }
}
