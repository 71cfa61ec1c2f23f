package com.zalterix.chat.video.overlay.entry;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zalterix.amino.R;

/**
 * A one-time hint on what the overlay offers; a tap on it closes it.
 */
public class OverlayFunctionHintView extends TextView {

    public OverlayFunctionHintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText(R.string.rtc_function_hint);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(GONE);
            }
        });
    }

    public void showHint() {
        setVisibility(VISIBLE);
        bringToFront();
    }
}
