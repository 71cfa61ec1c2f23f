/*
 * Slides itself down by its own height, then reports dismissal. Interception claims a gesture only
 * once it moves down past the touch slop and further down than sideways, so short or horizontal
 * moves still reach child views. onTouchEvent dismisses when the finger lifts, for gestures it
 * intercepted or that no child consumed. The dismissing flag blocks a second animation and a
 * second callback.
 */
package com.zalterix.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A drawer whose content sits at its bottom. dismissView, a downward drag on the drawer, or a tap
 * that no content view takes (outside the content) slides it down and then tells the
 * DismissListener.
 */
public class BottomDrawerContainer extends FrameLayout {

    public interface DismissListener {
        void onDismiss();
    }

    private DismissListener dismissListener;
    private boolean dismissing;
    private float downX;
    private float downY;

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
        // Translating by getHeight moves the drawer fully below its own top edge. The listener is
        // removed at the end, so later animations on the view's shared ViewPropertyAnimator don't
        // call it again.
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
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Example: a down at y 100 and a move to y 140 with x shifted by 10 gives dy 40. That
            // is intercepted when the slop is under 40, since 40 also exceeds 10.
            float dy = event.getY() - downY;
            return dy > ViewConfiguration.get(getContext()).getScaledTouchSlop() && dy > Math.abs(event.getX() - downX);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            dismissView();
        }
        // Returning true keeps the rest of the gesture coming here, so the ACTION_UP arrives.
        return true;
    }
}
