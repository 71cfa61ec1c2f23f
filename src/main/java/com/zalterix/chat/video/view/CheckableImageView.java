/*
 * The checked flag reaches the drawable through onCreateDrawableState, and setChecked refreshes
 * the drawable state only when the flag really changes. onDraw draws the content description
 * centred in white 10sp text over the image.
 */
package com.zalterix.chat.video.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.widget.Checkable;

/**
 * An image with a checked state (muted, on), shown through state_checked of its drawable. Its
 * content description is written over the image, so a control with no text still has a word.
 */
public class CheckableImageView extends AppCompatImageView implements Checkable {
    private static final int[] CHECKED_STATE = {android.R.attr.state_checked};
    private boolean checked;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        // Ten scaled pixels, so the text follows the user's font scale: a scaledDensity of 2 gives
        // 20 px.
        paint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 10);
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // The extra slot is the room mergeDrawableStates needs for the checked state added below.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked) mergeDrawableStates(state, CHECKED_STATE);
        return state;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getContentDescription() != null) {
            // ascent is negative, so (height - ascent - descent) / 2 puts the text box in the
            // vertical middle: height 100, ascent -15 and descent 4 give a baseline of 55.5.
            canvas.drawText(getContentDescription().toString(), getWidth() / 2f,
                    (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
        }
    }
}
