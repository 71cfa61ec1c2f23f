package com.zalterix.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

/**
 * An image button whose image is faded while it is disabled.
 */
public class TintButton extends AppCompatImageButton {

    public TintButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        setImageAlpha(isEnabled() ? 255 : 80);
    }
}
