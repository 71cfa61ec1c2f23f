/*
 * Draws nine vertical bars whose heights follow the larger of the clamped amplitude and the
 * keep-running amplitude, shaped by a sine that shifts one step each frame. A nonzero value
 * schedules the next frame, so the bars animate until both values are zero.
 */
package com.zalterix.chat.video.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.zalterix.amino.R;

/**
 * Bars that rise with the channel's total volume (0..1). A keep-running amplitude keeps them
 * moving at least that high even in silence.
 */
public class SoundWaveView extends View {
    private static final int BARS = 9;
    private final Paint paint = new Paint();
    private float amplitude;
    private float keepRunningAmp;
    private int phase;

    public SoundWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(getResources().getColor(R.color.rtc_cell_speaking));
    }

    public void updateAmplitude(float amplitude) {
        // Clamped, so 1.4 draws as 1 and -0.2 as 0.
        this.amplitude = Math.max(0f, Math.min(1f, amplitude));
        invalidate();
    }

    public void setKeepRunningAmp(float amp) {
        this.keepRunningAmp = amp;
        invalidate();
    }

    public float getAmplitude() {
        return Math.max(amplitude, keepRunningAmp);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float amp = getAmplitude();
        float w = getWidth() / (float) (BARS * 2);
        for (int i = 0; i < BARS; i++) {
            // The sine repeats every eight steps of phase.
            float wave = 0.5f + 0.5f * (float) Math.sin((i + phase) * Math.PI / 4);
            float h = getHeight() * (0.05f + 0.95f * amp * wave);
            // Each bar and each gap is w wide: at width 180, w is 10 and bar 0 spans 5 to 15.
            float x = w * (2 * i + 0.5f);
            canvas.drawRect(x, (getHeight() - h) / 2, x + w, (getHeight() + h) / 2, paint);
        }
        // Redrawing stops at zero.
        if (amp > 0) {
            phase++;
            postInvalidateDelayed(80);
        }
    }
}
